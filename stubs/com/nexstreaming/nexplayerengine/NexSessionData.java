package com.nexstreaming.nexplayerengine;

/**
 * Part of the stand-in for the NexPlayer SDK (see NexPlayer): a type that NexPlayer.IListener
 * names in a signature. Storing a download never produces one.
 */
public class NexSessionData {
}

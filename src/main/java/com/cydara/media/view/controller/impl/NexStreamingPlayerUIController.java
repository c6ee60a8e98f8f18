package com.cydara.media.view.controller.impl;

import com.cydara.media.view.controller.ViewController;

/** The NexStreaming player's controller; the native player has none, only its events are named. */
public class NexStreamingPlayerUIController {
    public enum PlayerUIControllerViewEvent implements ViewController.ViewEvent {
        CLEAR_CAPTIONSTRING, GESTURE
    }
}

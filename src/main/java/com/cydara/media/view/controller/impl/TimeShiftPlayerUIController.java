package com.cydara.media.view.controller.impl;

import com.cydara.media.view.controller.ViewController;

/** The time-shift (live rewind) controller; the native player has none, only its events are named. */
public class TimeShiftPlayerUIController {
    public enum PlayerUIControllerViewEvent implements ViewController.ViewEvent {
        CLEAR_CAPTIONSTRING
    }
}

package com.cydara.ott.overseas.global.common;

import com.cydara.ott.overseas.global.enums.BlockDialogState;

/**
 * State shared by the app's screens while it runs: whether a dialog that blocks playback shows.
 */
public class InstanceRepository {

    private static final InstanceRepository instance = new InstanceRepository();
    private static BlockDialogState blockDialogState;

    public static InstanceRepository getInstance() {
        return instance;
    }

    public static BlockDialogState getBlockDialogState() {
        return blockDialogState;
    }
}

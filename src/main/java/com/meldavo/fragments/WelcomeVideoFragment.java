/*
 * Plays the welcome video file from the current event configuration in a VideoView. Playback
 * controls are anchored to the video, and playback is started as soon as the view is created.
 */
package com.meldavo.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.main.BaseFragment;

/**
 * Plays the event's welcome video (the android_welcome_video package's file) with playback
 * controls.
 */
public class WelcomeVideoFragment extends BaseFragment {

    public WelcomeVideoFragment() {
        super();
        setLayout(R.layout.welcome_video_fragment);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        VideoView video = (VideoView) view.findViewById(R.id.welcome_video);
        MediaController controller = new MediaController(getActivity());
        // Anchoring places the controls over the video view.
        controller.setAnchorView(video);
        video.setMediaController(controller);
        video.setVideoPath(CurrentEventConfigurationProvider.getWelcomeVideoFilePath());
        // start can be called before the file is prepared, because VideoView begins playback once
        // preparation finishes.
        video.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a null title falls back to the localised default, so an empty title is kept.
        getActivity().setTitle(getTitle() != null ? getTitle() : LocalizationManager.getString("menu_section_general_welcome_video"));
    }
}

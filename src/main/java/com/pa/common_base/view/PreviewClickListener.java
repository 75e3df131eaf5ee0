/*
 * Handles a tap on an image by sliding a preview card up from below the main view, blurring the
 * main content behind it and attaching a holder view that loads the image for the stored handle.
 * The listener reads the fragment's activity, inflater and camera and writes its showDuration and
 * previewing fields, so the fragment must be attached when the click arrives. Image info is
 * requested first, and the image itself only after that request completes.
 */
package com.pa.common_base.view;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.pa.common_base.MainActivity;
import com.pa.common_base.R;
import com.pa.common_base.model.GalleryPageDataHolder;

import jp.wasabeef.blurry.Blurry;

// Slides in the quick preview card over a blurred main view and loads the image for the object handle.
class PreviewClickListener implements View.OnClickListener {
    final TabletSessionFragment fragment;
    final int objectHandle;

    PreviewClickListener(TabletSessionFragment fragment, int objectHandle) {
        super();
        this.fragment = fragment;
        this.objectHandle = objectHandle;
    }

    @Override
    public void onClick(View v) {
        fragment.showDuration = -1;

        ((MainActivity) fragment.getActivity()).findViewById(R.id.cardContainer).setTranslationY(((MainActivity) fragment.getActivity()).findViewById(R.id.mainView).getHeight());
        ((MainActivity) fragment.getActivity()).findViewById(R.id.cardContainer).setVisibility(View.VISIBLE);

        ((MainActivity) fragment.getActivity()).findViewById(R.id.cardContainer).animate().translationY(0f).setDuration(250).setInterpolator(new DecelerateInterpolator()).setStartDelay(200).start();

        fragment.previewing = true;

        // The blur uses a translucent black tint, and sampling 16 downscales the capture before
        // blurring. Its 150 ms fade runs asynchronously while the card slides in after its 200 ms
        // delay.
        Blurry.with(fragment.getContext()).radius(5).sampling(16).color(Color.parseColor("#bb000000")).async().animate(150).onto((ViewGroup) ((MainActivity) fragment.getActivity()).findViewById(R.id.mainContent));

        GalleryPageDataHolder holder = new GalleryPageDataHolder(fragment.getActivity(), fragment.camera(), fragment, (RelativeLayout) fragment.inflater.inflate(R.layout.quick_image_previewer, null, false), objectHandle);
        ((ViewGroup) ((MainActivity) fragment.getActivity()).findViewById(R.id.cardParent)).addView(holder.view);

        holder.clearBuffer();
        fragment.camera().retrieveImageInfo(holder).then(() -> fragment.camera().retrieveImage(holder));
    }
}

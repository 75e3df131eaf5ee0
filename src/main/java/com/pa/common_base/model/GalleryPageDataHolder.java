/*
 * Holds the state of one gallery page for a camera object. It collects the object's bytes chunk by
 * chunk, decodes them into a picture and reads exposure tags, then shows the picture. For video
 * formats it hands off to an ExoPlayer with its own seek bar and auto-hiding controls. A page
 * starts with onInfoLoaded, which stores the ObjectInfo and shows a blurred thumbnail;
 * onChunkLoaded or onWirelessChunkLoaded then fill byteBuffer, which is sized from that info, so
 * info must be set first. When the buffer is full, onLoaded posts to the main thread and notifies
 * the DataHolderListener, which also receives zoom-driven scroll locking.
 */
package com.pa.common_base.model;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.firebase.database.FirebaseDatabase;
import com.pa.common_base.PictureView;
import com.pa.common_base.R;
import com.pa.common_base.cameraPTPcontrols.PtpCamera;
import com.pa.common_base.cameraPTPcontrols.model.ObjectInfo;
import com.pa.common_base.util.CustomBitmapFactory;
import com.pa.common_base.util.GalleryBitmap;
import com.pa.common_base.util.Utilities;
import com.pa.common_base.view.ZoomView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import jp.wasabeef.blurry.Blurry;

public class GalleryPageDataHolder implements ZoomView.ZoomViewListener
{
    public ObjectInfo info;
    public String imageTitle;
    public GalleryBitmap picture;
    public DataHolderListener listener;
    public SimpleExoPlayer simpleExoPlayer;
    public PictureView display;
    public RelativeLayout view;
    public ExposureInfo exposureInfo;
    public Activity context;
    public ZoomView zoomView;
    public ImageView play_button;
    public PtpCamera camera;
    /**
     * Receives the object's bytes in arrival order; it is created on the first chunk with capacity
     * info.objectCompressedSize and is full when its position reaches that size.
     */
    public ByteBuffer byteBuffer;
    /**
     * currentChunkSize is picked in init from the two sizes below; objectHandle identifies the
     * camera object this page shows and is passed back to onDelete.
     */
    public int currentChunkSize, objectHandle;
    public int chunkSize = 448*1024;
    public int chunkSizeWireless = 64*1024;
    /**
     * True while the user drags the video seek bar, so videoProgressRunnable stops overwriting the
     * bar's position.
     */
    public boolean seekBarTouched = false;
    /**
     * Main-thread handler; info, load and playback UI updates are posted here so they run on the
     * main thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Mirrors the play button's toggle state; it is reset to false when playback ends.
     */
    public boolean playing = false;
    // 0: original mode, 1: full view mode
    public int holderType = 0;
    /**
     * Whether the media controls are shown; a tap on the touch receiver picks hideControls or
     * showControls by it.
     */
    boolean visible = false;
    /**
     * total counts received payload bytes; hideIteration counts 33 ms progress ticks during
     * playback and is reset by any touch or pause.
     */
    int total,hideIteration = 0;
    /**
     * Full-view page for a single handle: holderType 1 makes onInfoLoaded resize zoomView to the
     * image's aspect ratio.
     */
    public GalleryPageDataHolder(Activity context, PtpCamera camera, DataHolderListener listener, RelativeLayout view, int objectHandle)
    {
        this.view = view;
        this.camera = camera;
        this.listener = listener;
        this.context = context;
        this.objectHandle = objectHandle;
        holderType = 1;

        init();
    }

    /**
     * Pager page: takes its handle from objectHandles at position, so position must be a valid
     * index of that list.
     */
    public GalleryPageDataHolder(Activity context, PtpCamera camera, DataHolderListener listener, RelativeLayout view, int position, List<Integer> objectHandles)
    {
        this.view = view;
        this.camera = camera;
        this.listener = listener;
        this.context = context;
        this.objectHandle = objectHandles.get(position);
        holderType = 0;

        init();
    }


    private void init()
    {
        // The delete, save and back buttons are wired only when the layout has a delete button;
        // layouts without it skip all three.
        if(view.findViewById(R.id.delete)!=null)
        {
            view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    delete();
                }
            });

            view.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.saveFile(GalleryPageDataHolder.this);
                }
            });

            view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.onBackPressed();
                }
            });
        }


        zoomView = view.findViewById(R.id.zoomView);
        zoomView.setListner(this);
        picture = new GalleryBitmap();
        display = view.findViewById(R.id.image1);
        // A null tcpConnection is treated as a USB link and gets 448 KiB chunks; wireless links
        // get 64 KiB.
        currentChunkSize = camera.tcpConnection == null ? chunkSize :chunkSizeWireless;

    }

    /**
     * Appends one USB chunk whose first 12 bytes are a header, so length - 12 payload bytes are
     * copied; a full 448 KiB chunk adds 458752 - 12 = 458740 bytes.
     */
    public void onChunkLoaded(byte[] bytes, int length)
    {
        if(byteBuffer == null)
        {
            total = 0;
            // Sized to the whole object so chunks are appended in place; if a chunk does not fit,
            // put throws before copying, the exception is only printed and that chunk is dropped.
            byteBuffer = ByteBuffer.allocate(info.objectCompressedSize);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.position(0);

        }

        // skip the 12-byte container header of each chunk
        total+=bytes.length -12;
        try
        {
            byteBuffer.put(bytes, 12, length-12);
        }
        catch(BufferOverflowException bufferOverflowException)
        {
            bufferOverflowException.printStackTrace();
        }
        // Decoding starts only when the position equals the object size exactly, and runs on the
        // calling thread before onLoaded posts the UI update.
        if(byteBuffer.position() == info.objectCompressedSize)
        {
            byteBuffer.position(0);
            exposureInfo = getExposureInfo();
            CustomBitmapFactory.decodeByteArray(byteBuffer.array(), 0, info.objectCompressedSize, info.objectFormat, picture);
            onLoaded();
        }
        // Percentage of bytes received, e.g. 1 MiB of a 4 MiB object gives 25.
        updateProgress((int) (byteBuffer.position()*1.0f/info.objectCompressedSize*100));
    }

    /**
     * Same flow as onChunkLoaded, but wireless chunks carry no header, so all length bytes are
     * appended.
     */
    public void onWirelessChunkLoaded(byte[] bytes, int length)
    {
        if(byteBuffer == null)
        {
            total = 0;
            byteBuffer = ByteBuffer.allocate(info.objectCompressedSize);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.position(0);

        }

        total+=bytes.length;
        try
        {
            byteBuffer.put(bytes, 0, length);
        }
        catch(BufferOverflowException bufferOverflowException)
        {
            bufferOverflowException.printStackTrace();
        }
        if(byteBuffer.position() == info.objectCompressedSize)
        {
            byteBuffer.position(0);
            exposureInfo = getExposureInfo();
            CustomBitmapFactory.decodeByteArray(byteBuffer.array(), 0, info.objectCompressedSize, info.objectFormat, picture);
            onLoaded();
        }
        updateProgress((int) (byteBuffer.position()*1.0f/info.objectCompressedSize*100));
    }

    /**
     * Resets position and limit so the next download starts at 0; the buffer keeps its capacity
     * and stays non-null, so it is not reallocated.
     */
    public void clearBuffer()
    {
        if(byteBuffer!=null)
        {
            byteBuffer.clear();
        }
    }

    /**
     * Reads every metadata directory of the full buffer, records each tag in All, and picks
     * shutter speed (0x829a), ISO (0x8827) and f-number (0x829d) by tag id; a read failure leaves
     * those fields null.
     */
    private ExposureInfo getExposureInfo()
    {
        ExposureInfo exposureInfo = new ExposureInfo();
        try {
            Metadata metadata = ImageMetadataReader.readMetadata(new ByteArrayInputStream(byteBuffer.array()));
            for (Directory directory : metadata.getDirectories()) {
                for (Tag tag : directory.getTags()) {
                    exposureInfo.All += tag.getTagName() + ", " + tag.getTagTypeHex() + ", " + tag.getDescription()+";\n";
                    if(tag.getTagTypeHex().equals("0x829a"))
                    {
                        // Drops the " sec" unit, e.g. "1/250 sec" becomes "1/250".
                        exposureInfo.ShutterSpeed = tag.getDescription().replace(" sec", "");
                    }
                    else if(tag.getTagTypeHex().equals("0x8827"))
                    {
                        exposureInfo.ISOSpeed = tag.getDescription();
                    }
                    else if(tag.getTagTypeHex().equals("0x829d"))
                    {
                        exposureInfo.FNumber = tag.getDescription();
                    }

                }
            }
            byteBuffer.position(0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return exposureInfo;
    }

    /**
     * Each call blurs the thumbnail less as data arrives: radius 21 - percentage / 5 gives 21 at
     * 0%, 11 at 50% and 1 at 100%.
     */
    private void updateProgress(int percentage)
    {
        if(context!=null)
            {context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Blurry.with(context).radius(21 - percentage / 5).from(picture.getThumbnail()).into(display);

                    ((ProgressBar)view.findViewById(R.id.progress)).setProgress(percentage);
                }
            });}
    }

    /**
     * Stores the object info and thumbnail; it must run before the first chunk because the chunk
     * handlers size the buffer from info.objectCompressedSize.
     */
    public void onInfoLoaded(final ObjectInfo info, final Bitmap thumbnail)
    {
        this.info = info;
        imageTitle = info.filename;
        picture.setThumbnail(thumbnail);

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Blurs the thumbnail only while no full picture is shown, so a late info callback
                // does not cover a decoded image.
                if(display.getPicture() == null)
                    Blurry.with(context).radius(25).from(thumbnail).into(display);

                if(holderType == 1)
                {

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) zoomView.getLayoutParams();
                    // Width comes from the parent height and the image aspect ratio: a 1000 px
                    // tall parent and a 6000 x 4000 image give 1000 / 4000 * 6000 = 1500 px.
                    layoutParams.width = (int) ((((View)zoomView.getParent()).getHeight()*1.0f/info.imagePixHeight)*info.imagePixWidth);
                    zoomView.setLayoutParams(layoutParams);
                    zoomView.requestLayout();
                }
                final TextView titleView = GalleryPageDataHolder.this.view.findViewById(R.id.title_format);
                final TextView sizeView = GalleryPageDataHolder.this.view.findViewById(R.id.size);

                // Splits the name at its last dot, e.g. IMG_0001.JPG shows as "IMG_0001  JPG"; a
                // name without a dot makes lastIndexOf return -1 and substring throw.
                titleView.setText(info.filename.substring(0, info.filename.lastIndexOf("."))+"  "+info.filename.substring(info.filename.lastIndexOf(".")+1, info.filename.length()));
                sizeView.setText(info.imagePixWidth+" X "+info.imagePixHeight);
                // Fades the title and size block in after a 300 ms delay.
                GalleryPageDataHolder.this.view.findViewById(R.id.metadata_container).animate().alpha(1).setDuration(400).setStartDelay(300).setInterpolator(new DecelerateInterpolator());

            }
        });
    }

    /**
     * Asks the camera to delete this object; only in the deletion's then callback does the page
     * animate out, and onDelete fires at the end of that animation, after the page has slid away.
     */
    public void delete()
    {
        if(camera == null)
            return;
        camera.deleteImage(GalleryPageDataHolder.this).then(new Runnable() {
                    @Override
                    public void run() {
                        if (context!=null) {
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    view.findViewById(R.id.metadata_container).animate().alpha(0).setDuration(200).setInterpolator(new DecelerateInterpolator());
                                    // Slides the zoom view up by its own height while fading it to
                                    // 0.6.
                                    zoomView.animate().translationY(-zoomView.getHeight()).setInterpolator(new DecelerateInterpolator()).alpha(0.6f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            super.onAnimationEnd(animation);
                                            listener.onDelete(objectHandle);
                                        }
                                    }).start();
                                }
                            });
                        }
                    }
                }
        );

    }



    /**
     * Posted to the main thread: tells the listener the object is loaded, shows the decoded
     * picture or hides the picture view for video, hides the progress bar and shows the exposure
     * line.
     */
    public void onLoaded()
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFullyLoaded(GalleryPageDataHolder.this);
                // video formats are shown by the player instead of the picture view
                if(info.objectFormat == 12301 || info.objectFormat == -20219)
                {
                    display.setVisibility(View.GONE);
                }
                else
                    {

                    // A null bitmap means decoding failed; the object info is pushed under
                    // ImageFailed in the Firebase database, and the null is still passed to
                    // setPicture.
                    if(picture.getGalleryBitmap() == null)
                    {
                        FirebaseDatabase.getInstance().getReference().child("ImageFailed").push().child("Image Data").setValue(info.toString());
                    }

                    display.setPicture(picture.getGalleryBitmap());
                }

                view.findViewById(R.id.progress).setVisibility(View.GONE);

                final TextView exposureview = view.findViewById(R.id.exposure);
                // toString returns null unless shutter speed, f-number and ISO were all found, so
                // the exposure line stays hidden otherwise.
                if(exposureInfo.toString()!=null)
                {
                    exposureview.setText(exposureInfo.toString());
                    exposureview.setVisibility(View.VISIBLE);
                }
        }
        });

    }

    /**
     * Exposure values parsed by getExposureInfo; All holds one "name, hex id, description;" line
     * per tag.
     */
    class ExposureInfo
    {
        String FNumber = null, ISOSpeed = null, ShutterSpeed = null, All = "";

        @NonNull
        @Override
        public String toString() {
            if(FNumber!=null && ISOSpeed!=null && ShutterSpeed!=null)
            {
                // Decimal shutter speeds go through Utilities.convertDecimalToFraction while
                // fractions pass as is; an f-number described as f/5.6 appears as F/5.6, giving
                // e.g. "1/250, F/5.6, ISO 100".
                return (ShutterSpeed.contains(".")? Utilities.convertDecimalToFraction(Double.parseDouble(this.ShutterSpeed)) : ShutterSpeed)+", "+FNumber.toUpperCase()+", ISO "+ISOSpeed;
            }
            else
                return null;
        }
    }

    /**
     * Counts as playing when a player exists, is neither ended nor idle, and has playWhenReady
     * set, so buffering with playWhenReady also counts.
     */
    public boolean isPlaying() {
        if(simpleExoPlayer!=null && simpleExoPlayer.getPlaybackState()!= Player.STATE_ENDED && simpleExoPlayer.getPlaybackState()!= Player.STATE_IDLE && (simpleExoPlayer.getPlayWhenReady()))
        {
            return true;
        }
        return false;
    }
    /**
     * Builds a player for the file, shows the player and controls, and wires the seek bar, the
     * play button and tap-to-toggle controls; it ends by pressing the play button once and
     * starting the progress loop.
     */
    public void playVideoFromURI(File mediauri)
    {
        simpleExoPlayer = prepareExoPlayerFromFile(mediauri);
        PlayerView playerView = view.findViewById(R.id.exo_view);
        playerView.setVisibility(View.VISIBLE);
        view.findViewById(R.id.touch_receiver).setVisibility(View.VISIBLE);
        playerView.setPlayer(simpleExoPlayer);
        play_button = view.findViewById(R.id.play_button);
        final TextView current = view.findViewById(R.id.time_progress);
        final SeekBar seekBar = view.findViewById(R.id.video_progress);
        view.findViewById(R.id.media_controls).setVisibility(View.VISIBLE);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            boolean wasPlaying;
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if(b)
                {
                    hideIteration = 0;
                    // Maps the 0 to 100 seek bar to time: position 25 of a 60000 ms video seeks to
                    // 15000 ms.
                    int seekTo = (int) (simpleExoPlayer.getDuration()*(i*1.0f/100));
                    simpleExoPlayer.seekTo(seekTo);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seekBarTouched = true;
                hideIteration = 0;
                // Pauses during the drag and remembers whether onStopTrackingTouch should resume.
                wasPlaying = isPlaying();
                simpleExoPlayer.setPlayWhenReady(false);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekBarTouched = false;
                hideIteration = 0;
                if(wasPlaying)
                    simpleExoPlayer.setPlayWhenReady(true);
            }
        });
        simpleExoPlayer.addListener(new Player.EventListener() {
            @Override
            public void onLoadingChanged(boolean isLoading) {
                // Updates the total-duration label each time loading stops.
                if(!isLoading)
                {
                    TextView total = view.findViewById(R.id.total);
                    total.setText(Utilities.millisecondsToDuration((int) simpleExoPlayer.getDuration()));
                }
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                // At the end the button returns to its play icon and the controls are shown;
                // resetting playing makes the next press start playback again.
                if(playbackState==Player.STATE_ENDED)
                {
                    playing = false;
                    play_button.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
                    showControls();
                }
            }
        });
        view.findViewById(R.id.touch_receiver).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideIteration = 0;
                if(visible)
                {
                    hideControls();
                }
                else
                {
                    showControls();
                }
            }
        });

        play_button.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
        play_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playing = !playing;
                play_button.setImageResource(playing ? R.drawable.ic_pause_circle_outline_black_24dp : R.drawable.ic_play_circle_outline_black_24dp);
                if(playing)
                {
                    simpleExoPlayer.setPlayWhenReady(true);

                }
                else
                {
                    simpleExoPlayer.setPlayWhenReady(false);
                }
            }
        });
        // playing starts false, so this click sets it true, shows the pause icon and calls
        // setPlayWhenReady(true).
        play_button.callOnClick();
        // the progress updates run while the page shows the video
        handler.removeCallbacks(videoProgressRunnable);
        // Removing pending callbacks first keeps a second call from running two update loops at
        // once.
        videoProgressRunnable.run();

    }

    /**
     * Reposts itself every 33 ms, about 30 times a second, until the page view is detached; it
     * keeps rescheduling even with no player or while the seek bar is held.
     */
    Runnable videoProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // the page was closed: no more updates
            if(!view.isAttachedToWindow())
                return;
            TextView current = view.findViewById(R.id.time_progress);
            SeekBar seekBar = view.findViewById(R.id.video_progress);
            if(simpleExoPlayer!=null && !seekBarTouched)
            {
                int currentPosition = (int) simpleExoPlayer.getCurrentPosition();
                // Position as a percentage of duration, e.g. 15000 of 60000 ms gives 25.
                seekBar.setProgress((int) (currentPosition*100/simpleExoPlayer.getDuration()));
                current.setText(Utilities.millisecondsToDuration(currentPosition));
                // hideIteration grows only while playing; pausing resets it so the controls stay
                // up.
                if(!isPlaying()) {
                    hideIteration = 0;
                }
                else
                {
                    hideIteration++;
                }

                // auto-hide the controls after about 2.5 seconds of playback
                if(hideIteration==75)
                {
                    // 75 ticks of 33 ms is 2475 ms; since the count passes 75 and keeps rising,
                    // this fires once until a touch or pause resets it.
                    hideControls();
                }


                handler.postDelayed(this, 33);
            }
            else
            {
                handler.postDelayed(this, 33);
            }
        }
    };

    /**
     * Fades the metadata and media controls out over 200 ms.
     */
    void hideControls()
    {
        view.findViewById(R.id.metadata_container).animate().setStartDelay(0).alpha(0).setDuration(200);
        view.findViewById(R.id.media_controls).animate().alpha(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Sets GONE only if alpha is still 0, so a showControls started during the fade
                // keeps the controls visible.
                if(view.findViewById(R.id.media_controls).getAlpha()==0)
                    view.findViewById(R.id.media_controls).setVisibility(View.GONE);
            }
        });
        visible = false;
    }

    void showControls()
    {
        // VISIBLE must be set before fading in, since hideControls may have left the controls
        // GONE.
        view.findViewById(R.id.media_controls).setVisibility(View.VISIBLE);
        view.findViewById(R.id.media_controls).animate().alpha(1).setDuration(200);
        view.findViewById(R.id.metadata_container).animate().setStartDelay(0).alpha(1).setDuration(200);
        visible = true;
    }

    /**
     * Opens one FileDataSource on the file and hands that same instance to the media source
     * through the factory; an open failure is only printed. The returned player is already
     * prepared and set to play when ready.
     */
    private SimpleExoPlayer prepareExoPlayerFromFile(File mediauri) {
        SimpleExoPlayer simpleExoPlayer = ExoPlayerFactory.newSimpleInstance(context, new DefaultTrackSelector(), new DefaultLoadControl());
        final DataSpec dataSpec = new DataSpec(Uri.fromFile(mediauri));
        final FileDataSource fileDataSource = new FileDataSource();
        try {
            fileDataSource.open(dataSpec);
        } catch (FileDataSource.FileDataSourceException e) {
            e.printStackTrace();
        }
        DataSource.Factory factory = new DataSource.Factory() {
            @Override
            public DataSource createDataSource() {
                return fileDataSource;
            }
        };
        ExtractorMediaSource mediaSource = new ExtractorMediaSource(fileDataSource.getUri(),
                factory, new DefaultExtractorsFactory(), null, null);
        simpleExoPlayer.prepare(mediaSource);
        simpleExoPlayer.setPlayWhenReady(true);
        return simpleExoPlayer;
    }

    /**
     * Callbacks to the page's owner: removal after delete, full load, save requests and pager
     * scroll locking during zoom.
     */
    public interface DataHolderListener
    {
        void onDelete(int objectHandle);

        void onFullyLoaded(GalleryPageDataHolder pageDataHolder);

        void saveFile(GalleryPageDataHolder galleryPageDataHolder);

        void toggleLockScroll(boolean lock);
    }

    public void onFailed() {
    }

    @Override
    public void onZooming(float value, float focusX, float focusY) {
        // Locks pager scrolling once zoom reaches 1.007, e.g. 1.0 unlocks and 1.5 locks, so swipes
        // pan the image instead of changing page.
        boolean lock = value >= 1.007;
        listener.toggleLockScroll(lock);
    }

    @Override
    public void onZoomStarted(float value, float focusX, float focusY) {

    }

    @Override
    public void onZoomEnded(float value, float focusX, float focusY) {

    }
}

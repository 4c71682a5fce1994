/*
 * Shows either one image or one page per key of a map in a full-screen ViewPager. Each page is
 * loaded with Glide and has close and share buttons. onAttach casts the host context to
 * onClickEvent, and that callback goes into the adapter, which calls it when a page is closed or
 * after sharing. The boolean argument "fileList" picks the mode; otherwise "fileName" names the
 * single image, and an int argument gives the start page. Sharing captures the page view into a
 * JPEG and offers it through a chooser.
 */
package com.solronix.smartfinevu.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.solronix.smartfinevu.FinevuApp;
import com.solronix.smartfinevu.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class ImagePagerFragment extends Fragment {

    private static View item_pager_image;
    private boolean isFileList = false;
    onClickEvent mEvent;


    /**
     * SYSTEM_UI_FLAG_IMMERSIVE_STICKY exists from API 19, so this check decides whether
     * setFullscreen can use it.
     */
    public static boolean isImmersiveAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the host does not implement onClickEvent, mEvent stays null and that null is
            // handed to the adapter.
            mEvent = (onClickEvent) context;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Arguments are required here; getArguments() is dereferenced directly.
        isFileList = getArguments().getBoolean("fileList");

        View rootView = inflater.inflate(R.layout.fragment_pager, container, false);
        ViewPager pager = (ViewPager) rootView.findViewById(R.id.pager);

        item_pager_image = inflater.inflate(R.layout.fragment_pager, container, false);


        if (isFileList) {
            HashMap<String, Integer> map = new HashMap<String, Integer>();
            pager.setAdapter(new ImageAdapter(getActivity(), map, mEvent));
            // Both branches read the start page from the same int argument, defaulting to 0.
            pager.setCurrentItem(getArguments().getInt("com.nostra13.example.universalimageloader.IMAGE_POSITION", 0));
        } else {
            String fileName = getArguments().getString("fileName");
            pager.setAdapter(new ImageAdapter(getActivity(), fileName, mEvent));
            pager.setCurrentItem(getArguments().getInt("com.nostra13.example.universalimageloader.IMAGE_POSITION", 0));
        }


        // Stretches the host window and forces full screen. FLAG_FORCE_NOT_FULLSCREEN is cleared
        // because, if set, it overrides FLAG_FULLSCREEN.
        getActivity().getWindow().setLayout(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);


        return rootView;
    }


    public void setFullscreen() {
        setFullscreen(getActivity());
    }


    /**
     * Above API 10 it uses system UI visibility flags. On API 19 and later both bars are hidden in
     * sticky immersive mode, so a swipe shows them only briefly. Between those levels only the
     * status bar is hidden, with a full-screen layout. Older devices fall back to the window
     * FULLSCREEN flag.
     */
    public void setFullscreen(Activity activity) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            int flag;
            if (isImmersiveAvailable())
                flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            else
                flag = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;

            activity.getWindow().getDecorView().setSystemUiVisibility(flag);

        } else {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }


    }

    public void close() {

    }

    /**
     * Pager adapter whose mode depends on the constructor used. The map constructor sets
     * isFileList, and only the map's keys are used, as image sources for Glide.
     */
    private static class ImageAdapter extends PagerAdapter {
        HashMap<String, Integer> file;
        onClickEvent mEvent;
        private boolean isFileList = false;

        private String fileName;

        private Context context;
        private LayoutInflater inflater;

        ImageAdapter(Context context, String fileName, onClickEvent mEvent) {
            this.context = context;
            this.fileName = fileName;
            this.mEvent = mEvent;
            inflater = LayoutInflater.from(context);
        }

        ImageAdapter(Context context, HashMap file, onClickEvent mEvent) {
            this.mEvent = mEvent;
            this.context = context;
            this.file = file;
            isFileList = true;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // One page in single-file mode; otherwise one page per map key.
            return isFileList ? file.size() : 1;
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {

            ImageView imageView;

            View rootView = inflater.inflate(R.layout.item_pager_image, view, false);
            imageView = (ImageView) rootView.findViewById(R.id.iv_item_pager);

            String uri = fileName;


            // Keys are picked by position from the map's key set. A HashMap's iteration order is
            // unspecified, but it stays fixed while the map is unchanged, so each position keeps
            // the same key.
            if (isFileList)
                uri = (String) file.keySet().toArray()[position];

            // Glide loads the image asynchronously into the ImageView, using the string directly
            // as the source.
            Glide.with(context).load(uri).into(imageView);
            Button btnClose = (Button) rootView.findViewById(R.id.btn_pager_close);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mEvent.onClickEvent();

                }
            });

            Button btnShare = (Button) rootView.findViewById(R.id.btn_pager_share);
            btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The page is captured before the host callback runs, so the image is taken
                    // while the view is still in place.
                    Sharing(rootView);
                    mEvent.onClickEvent();
                }
            });

            // The returned view also serves as the page key, which isViewFromObject compares by
            // equality and destroyItem removes.
            view.addView(rootView, 0);

            return rootView;
        }

        public void Sharing(View view) {
            // The drawing cache gives a bitmap of the whole page view, buttons included. It is
            // then compressed at JPEG quality 100.
            view.buildDrawingCache();
            Bitmap captureView = view.getDrawingCache();
            FileOutputStream fos;
            try {
                // Always writes to one fixed path in the external storage root, so each share
                // overwrites the previous capture. If the file cannot be written, neither the
                // toast nor the share intent follows.
                fos = new FileOutputStream(Environment.getExternalStorageDirectory().toString() + "/capture.jpeg");
                captureView.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            Toast.makeText(context, "Captured!", Toast.LENGTH_LONG).show();

            Intent share = new Intent(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_SUBJECT, "공유");
            // A content URI from the app's FileProvider, readable by the chosen app through the
            // grant flag; a file:// URI may not leave the app on Android 7 and later.
            share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, FinevuApp.FILE_PROVIDER, new File(Environment.getExternalStorageDirectory().toString() + "/capture.jpeg")));
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.setType("image/*");


            // The chooser is started from the adapter's context, which is the activity the
            // fragment passed in.
            context.startActivity(Intent.createChooser(share, "사진을 공유합니다."));


        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View p_view, Object p_object) {
            return p_view.equals(p_object);
        }

        @Override
        public void restoreState(Parcelable p_state, ClassLoader p_loader) {

        }


        /**
         * No adapter state is saved, so after recreation the pages are rebuilt from the fragment's
         * arguments.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }
    }

    /**
     * Single no-argument callback that the host implements; pages call it on close and after
     * sharing.
     */
    public interface onClickEvent {
        void onClickEvent();
    }
}

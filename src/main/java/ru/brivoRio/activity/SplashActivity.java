/*
 * A full-screen splash that shows a progress bar for 2.5 seconds, then hides it and plays a rotate
 * animation on the icon. When the animation ends, it opens ActivityVoprosj through Navigator. It
 * extends AppCompatActivity directly, so it has no drawer or toolbar.
 */
package ru.brivoRio.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.core.util.Navigator;

import ru.brivoRio.R;

public class SplashActivity extends AppCompatActivity {

    private Activity activity;
    private ProgressBar progressBar;
    private RelativeLayout splashBody;
    private ImageView icon;
    private Animation rotateAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen flag hides the status bar, and it is set before initViews inflates the
        // layout.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        initActivity();
        initViews();
        startSplashTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initActivity() {
        activity = this;
    }

    private void initViews() {
        setContentView(R.layout.activity_splash);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        splashBody = (RelativeLayout) findViewById(R.id.splashBody);
        icon = (ImageView) findViewById(R.id.splashIcon);
        rotateAnimation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.rotate);
    }

    private void startSplashTimer() {
        // The Runnable runs on the main thread once 2500 ms have passed, and it touches the views
        // that initViews looked up.
        splashBody.postDelayed(new Runnable() {
            @Override public void run() {
                progressBar.setVisibility(View.GONE);
                icon.startAnimation(rotateAnimation);
                // The listener is attached just after startAnimation but in the same main-thread
                // pass, before any frame is drawn, so the animation-end callback still arrives.
                rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        Navigator.getInstance().openActivity(activity,
                                ActivityVoprosj.class, true);
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        }, 2500);
    }
}

/*
 * Runs the animated switches between the menu, the in-game panel and the share buttons of the host
 * Activity. It finds views by id, plays YoYo animations and sets visibility, then calls
 * GameStateCallback when a sequence ends. startGame slides the menu out and hides it. finishGame
 * slides the inner panel out and bounces in the share panel and four buttons one after another.
 * repeatGame brings the menu back, shows the inner panel again and hides those buttons so
 * finishGame can reveal them once more. setCallback must be called before any sequence ends, since
 * the end listeners call the callback directly.
 */
package com.valroro.orkeditor;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;

public class GameState {
    private static String TAG = "GameState";
    public Activity activity;
    private Context myActivity;
    private GameStateCallback callback = null;


    /**
     * The context must be an Activity, or the cast throws ClassCastException.
     */
    public GameState(Context activity){
        myActivity = activity;
        this.activity = (Activity) activity;
    }

    public void setCallback(GameStateCallback callback) {
        this.callback = callback;
    }

    public interface GameStateCallback {
        void onRepeatGameEnd();

        void onStartGameEnd();

        void onFinishGameEnd();
    }

    /** Repeat game **/

    public void repeatGame(){

            // The menu is made visible before sliding in, because startGame left it INVISIBLE.
            activity.findViewById(R.id.menu).setVisibility(View.VISIBLE);

            YoYo.with(Techniques.SlideInLeft).duration(500)

                    .withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Undoes finishGame: the inner panel returns and the four revealed
                            // buttons are hidden again.
                            activity.findViewById(R.id.inner).setVisibility(View.VISIBLE);
                            activity.findViewById(R.id.save).setVisibility(View.INVISIBLE);
                            activity.findViewById(R.id.vk).setVisibility(View.INVISIBLE);
                            activity.findViewById(R.id.in).setVisibility(View.INVISIBLE);
                            activity.findViewById(R.id.share).setVisibility(View.INVISIBLE);
                            callback.onRepeatGameEnd();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    })
                    .playOn(activity.findViewById(R.id.menu));

    }

    /** Finish game **/

    public void finishGame(){

              // The inner panel slides out over 300 ms and is then set INVISIBLE so it stays
              // hidden.
              YoYo.with(Techniques.SlideOutLeft).duration(300)
                      .withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            activity.findViewById(R.id.inner).setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).playOn(activity.findViewById(R.id.inner));

              // Starts together with the inner slide-out rather than after it.
              YoYo.with(Techniques.BounceIn).duration(500).playOn(activity.findViewById(R.id.share_inner));

              // The buttons appear 300 ms apart, at 600, 900, 1200 and 1500 ms, each set VISIBLE
              // just before its bounce. new Handler() binds to the calling thread's Looper, so
              // this must run on a thread that has one, normally the UI thread.
              new Handler().postDelayed(new Runnable() {
                  @Override
                  public void run() {
                      activity.findViewById(R.id.save).setVisibility(View.VISIBLE);
                      YoYo.with(Techniques.BounceIn).duration(300).playOn(activity.findViewById(R.id.save));
                  }
              }, 600);

              new Handler().postDelayed(new Runnable() {
                  @Override
                  public void run() {
                      activity.findViewById(R.id.vk).setVisibility(View.VISIBLE);
                      YoYo.with(Techniques.BounceIn).duration(300).playOn(activity.findViewById(R.id.vk));
                  }
              }, 900);

              new Handler().postDelayed(new Runnable() {
                  @Override
                  public void run() {
                      activity.findViewById(R.id.in).setVisibility(View.VISIBLE);
                      YoYo.with(Techniques.BounceIn).duration(300).playOn(activity.findViewById(R.id.in));
                  }
              }, 1200);

              // Last in the sequence; its bounce ends around 1800 ms after the call, and only then
              // is onFinishGameEnd called.
              new Handler().postDelayed(new Runnable() {
                  @Override
                  public void run() {
                      activity.findViewById(R.id.share).setVisibility(View.VISIBLE);
                      YoYo.with(Techniques.BounceIn).duration(300).withListener(new Animator.AnimatorListener() {
                                  @Override
                                  public void onAnimationStart(Animator animation) {

                                  }

                                  @Override
                                  public void onAnimationEnd(Animator animation) {
                                      callback.onFinishGameEnd();
                                  }

                                  @Override
                                  public void onAnimationCancel(Animator animation) {

                                  }

                                  @Override
                                  public void onAnimationRepeat(Animator animation) {

                                  }
                              }
                      ).playOn(activity.findViewById(R.id.share));
                  }
              }, 1500);

    }

    /** Start game **/

    public void startGame(){

        // A 10 ms slide-in puts the inner panel back in place almost at once, while the menu
        // slides away.
        YoYo.with(Techniques.SlideInLeft).duration(10)
                .playOn(activity.findViewById(R.id.inner));

        YoYo.with(Techniques.SlideOutLeft).duration(500)

                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The menu is hidden only after its slide-out ends, then onStartGameEnd is
                        // called.
                        activity.findViewById(R.id.menu).setVisibility(View.INVISIBLE);
                        callback.onStartGameEnd();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .playOn(activity.findViewById(R.id.menu));

    }



}

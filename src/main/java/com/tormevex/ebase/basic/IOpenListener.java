/*
 * Declares one contract for navigation, payment, player control, dialog and login-state hooks.
 * Every method is abstract, and the interface holds no state and sets no call order, so each
 * effect depends on the implementing class. Screen-opening methods receive the Context, Activity
 * or FragmentActivity they start from.
 */
package com.tormevex.ebase.basic;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.tormevex.ebase.data.ListenActicle;
import com.tormevex.ebase.data.Note;
import com.tormevex.ebase.data.TataActicle;

public interface IOpenListener {

    public void open(String targetType, String targetId, Context context);

    public void open(TataActicle acticle, Context context);

    public void openHome(Activity context);

    public void openNote(Context context, Note note);

    /**
     * Overload with an extra serviceType argument; the two-argument form below omits it.
     */
    public void openPayment(Activity context, String productId, String serviceType);

    public void openPayment(Activity context, String productId);

    public void openWordLearn(FragmentActivity context, TataActicle aticle);

    public void bindToQuanziIndex(View view, Context context, String topicCode);

    /**
     * Query methods that return a flag rather than act; the book and listen players are queried
     * separately.
     */
    public boolean BookIsPlaying();

    public boolean ListenIsPlaying();

    public void pauseBookPlayer();

    public void stopBookPlayer();

    public void pauseListen();

    public void stopListen();

    public void closeBookNotification();

    public void closeListenNotification();

    public void userExitLoginCloseData();

    public void shareToTopic(TataActicle article, Context context);

    /**
     * Takes the same text, translation, offset and audio arguments as the next method, but without
     * its showComments flag.
     */
    public void showReadingAlongDetailDialog(AppCompatActivity activity, String text, String translation, long offset, String audioUrl);

    public void showReadingAlongDialog(AppCompatActivity activity, String text, String translation, long offset, String audioUrl, boolean showComments);

    public void showSentenceAnalysisDialog(AppCompatActivity activity, String text, String translation, String grammarAnalysis, String theme, String knowledgePoints);

    public void openListenFeed(Context activity, ListenActicle listenActicle);

    public void openListenQestion(Context activity, ListenActicle listenActicle);

    void userLoginAddData();

    void pauseListenPlayer();

    void stopListenPlayer();

    void stopRadio();

    /**
     * The interface puts no range on the int pay argument.
     */
    void goToCoursePage(FragmentActivity activity, int pay);

    void openFollowByTarget(String targetType, String targetCode, Context context);

    void openFollow(String from, Context target);

    boolean isDay();

    void toFeedToMeActivity(Activity context);
}

package com.tormevex.base.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

import g.n1_2;
import g.p0_2;
import g.r0_2;

import java.io.File;

/**
 * Static facade over Glide. Each with() casts Glide's request manager to GlideRequests, so Glide
 * must be configured to create that type, or the cast throws ClassCastException.
 */
public final class GlideApp {
  /**
   * No instances; every member is static.
   */
  private GlideApp() { }

  /**
   * @see Glide#get(Context)
   */
  @p0_2
  public static Glide get(@p0_2 Context context) {
    return Glide.get(context);
  }

  /**
   * @see Glide#init(Glide)
   */
  @Deprecated
  @SuppressLint("VisibleForTests")
  @n1_2
  public static void init(Glide glide) {
    // Installs a prebuilt instance. It must run before the first get or with, which would
    // otherwise build the default singleton.
    Glide.init(glide);
  }

  /**
   * @see Glide#init(Context, GlideBuilder)
   */
  @SuppressLint("VisibleForTests")
  @n1_2
  public static void init(@p0_2 Context context, @p0_2 GlideBuilder builder) {
    Glide.init(context, builder);
  }

  /**
   * @see Glide#tearDown()
   */
  @SuppressLint("VisibleForTests")
  @n1_2
  public static void tearDown() {
    // Clears the singleton, so the next get or with builds a new one.
    Glide.tearDown();
  }

  /**
   * @see Glide#getPhotoCacheDir(Context, String)
   */
  @r0_2
  public static File getPhotoCacheDir(@p0_2 Context context, @p0_2 String cacheName) {
    // May return null when the cache directory cannot be obtained.
    return Glide.getPhotoCacheDir(context, cacheName);
  }

  /**
   * @see Glide#getPhotoCacheDir(Context)
   */
  @r0_2
  public static File getPhotoCacheDir(@p0_2 Context context) {
    return Glide.getPhotoCacheDir(context);
  }

  /**
   * @see Glide#with(Context)
   */
  @p0_2
  public static GlideRequests with(@p0_2 Context context) {
    return (GlideRequests) Glide.with(context);
  }

  /**
   * @see Glide#with(Activity)
   */
  @Deprecated
  @p0_2
  public static GlideRequests with(@p0_2 Activity activity) {
    return (GlideRequests) Glide.with(activity);
  }

  /**
   * @see Glide#with(FragmentActivity)
   */
  @p0_2
  public static GlideRequests with(@p0_2 FragmentActivity activity) {
    return (GlideRequests) Glide.with(activity);
  }

  /**
   * @see Glide#with(Fragment)
   */
  @Deprecated
  @p0_2
  public static GlideRequests with(@p0_2 android.app.Fragment fragment) {
    // Takes the framework Fragment, not the androidx one.
    return (GlideRequests) Glide.with(fragment);
  }

  /**
   * @see Glide#with(androidx.fragment.app.Fragment)
   */
  @p0_2
  public static GlideRequests with(@p0_2 androidx.fragment.app.Fragment fragment) {
    return (GlideRequests) Glide.with(fragment);
  }

  /**
   * @see Glide#with(View)
   */
  @p0_2
  public static GlideRequests with(@p0_2 View view) {
    return (GlideRequests) Glide.with(view);
  }

  /**
   * @see Glide#isInitialized()
   */
  @SuppressLint("VisibleForTests")
  @n1_2
  public static void isInitialized() {
    Glide.isInitialized();
  }

  /**
   * @see Glide#enableHardwareBitmaps()
   */
  @SuppressLint("VisibleForTests")
  @n1_2
  public static void enableHardwareBitmaps() {
    Glide.enableHardwareBitmaps();
  }

}

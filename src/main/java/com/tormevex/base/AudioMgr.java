/*
 * Plays one audio URL at a time through a single shared MediaPlayer and tracks per-URL progress.
 * startPlayVoice records a PlayData entry and the current URL, then PlayTask resets the player and
 * loads and prepares the URL off the main thread. The prepared listener stores the duration and
 * starts playback, while the completion and error listeners mark the entry finished and clear the
 * current URL. getPlayProgress reads the player position only for the current URL. A separate map
 * holds translation text per audio key.
 */
package com.tormevex.base;

import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;

import com.tormevex.stat.util.AsyncTasks;
import com.bravavia.zanzan.R;

import java.util.concurrent.ConcurrentHashMap;

import java.util.Map;

public class AudioMgr {

	private static String currentUrl;
	private static MediaPlayer mMediaPlayer=null;
	/**
	 * Entries are keyed by URL: replaying a URL replaces its entry with zeros, and stop removes
	 * the current one.
	 */
	private static Map<String,PlayData> playMap = new ConcurrentHashMap<String, PlayData>();
	
	/**
	 * audio翻译
	 */
	private static Map<String,String> audioTranslateMap=new ConcurrentHashMap<String, String>(); 

	public static class PlayData{
		public String playUrl;
		public int dura;
		public int playTime;
		public PlayData(String url,int dura,int current){
			this.playUrl=url;
			this.dura=dura;
			this.playTime=current;
		}
	}
	
	public static Map getPlayMap(){
		return playMap;
	}
	
	public static void setCurrentUrl(String url){
		currentUrl=url;
	}
	
	public static String getAudioTranlate(String audioKey){
		if(audioKey!=null){
			String ret= audioTranslateMap.get(audioKey);
	    	return ret==null?"":ret;
		}
		return "";
    }
	
	/**
	 * ConcurrentHashMap rejects null values, so content must not be null; a null key is silently
	 * ignored.
	 */
	public static void putAudioTranslateMap(String audioKey,String content ){
    	if(audioKey!=null){
			audioTranslateMap.put(audioKey, content);
    	}
    }
	
	/**
	 * The first player is created from the bundled raw resource; every later play reuses it and
	 * swaps the source through reset and setDataSource.
	 */
	public static synchronized MediaPlayer getMediaPlayer() {
		if (mMediaPlayer == null) {
			mMediaPlayer = MediaPlayer.create(ETApplication.getInstance(), R.raw.office);
		}
		return mMediaPlayer;
	}
	/**
	 * 播放进度
	 */
	public static int getPlayProgress(String url){
		// Returns -1 unless url is the one now playing (compared ignoring case) and has an entry,
		// and returns 0 while the duration is still 0. Otherwise it returns a whole percentage,
		// e.g. position 30000 ms of 120000 gives 25; the position is also saved into playTime.
		if(currentUrl!=null && url!=null && currentUrl.equalsIgnoreCase(url)){
			PlayData pd=playMap.get(url);
			if(pd==null){
				return -1;
			}else{
				int current=getMediaPlayer().getCurrentPosition();
				pd.playTime=current;
				if(pd.dura==0)
					return 0;
				else{
					return (int) (current*100.0/pd.dura);
				}
			}
		}
		return -1;
	}

	public interface SuccessListener {
		void success();
		void playover();
	}

	/**
	 * 播放url的声音
	 * 
	 */
	
	public static void startPlayVoice(String url, SuccessListener listener) {
		if(url==null)
			return;
		// Registering the entry and current URL before the task runs makes getPlayProgress report
		// 0 instead of -1 while loading.
		playMap.put(url, new PlayData(url, 0, 0));
		setCurrentUrl(url);
		try {
			AsyncTasks.safeExecuteOnExecutor(new PlayTask(url, listener), new Void[0]);
		} catch (Exception e) {
			// If the task cannot be scheduled, clearing the current URL makes progress for this
			// URL read -1.
			Log.d("AudioMgr", "fail to fetch data: ", e);
			setCurrentUrl(null);
		}
	}

	public static class PlayTask extends AsyncTask<Void, Void, Void> {
		private String mUrl;
		private SuccessListener listener;

		public PlayTask(String url, SuccessListener listener) {
			this.mUrl = url;
			this.listener = listener;
		}

		@Override
		public Void doInBackground(Void... params) {
			final MediaPlayer mediaPlayer = getMediaPlayer();
			if (mediaPlayer == null) {
				return null;
			}else{
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer arg0) {
						PlayData pd=playMap.get(mUrl);
						if(pd!=null)
							pd.playTime=pd.dura;
						if(listener!=null){
							listener.playover();
						}	
						setCurrentUrl(null);
					}
				});
				// Returning false makes MediaPlayer call the completion listener as well, so the
				// caller's listener still hears playover after an error.
				mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
						
						PlayData pd=playMap.get(mUrl);
						if(pd!=null)
							pd.playTime=pd.dura;
						setCurrentUrl(null);
						return false;
					}
				});
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer arg0) {
						int dur=arg0.getDuration();
						PlayData pd=playMap.get(mUrl);
						if(pd!=null)
							pd.dura=dur;
						try{
							mediaPlayer.start();
						}catch(Exception e){
							
						}
					}
				});
			}
			try {
				// reset clears the previous URL's state so setDataSource is allowed on the reused
				// player; prepare blocks, which is why this runs in doInBackground.
				mediaPlayer.reset();
				mediaPlayer.setDataSource(mUrl);
				mediaPlayer.prepare();
			} catch (Exception e) {
				e.printStackTrace();
				setCurrentUrl(null);
				cancel(false);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The isCancelled check sends a cancelled task to onCancelled, so success is not
			// reported after a failed load.
			if (isCancelled()) {
				onCancelled();
				return;
			}
			if (listener != null) {
				listener.success();
			}
		}

		/**
		 * A URL that could not be loaded ends here instead of in onPostExecute; as after a playback
		 * error, the listener hears playover().
		 */
		@Override
		public void onCancelled() {
			if (listener != null) {
				listener.playover();
			}
		}
	};
	
	/**
	 * Stops only while something is playing; removing the current entry makes getPlayProgress
	 * return -1 for that URL.
	 */
	public  static void stop(){
		MediaPlayer  mMediaPlayer=getMediaPlayer();
		if(mMediaPlayer!=null&&mMediaPlayer.isPlaying())
			mMediaPlayer.stop();
		if(currentUrl!=null)
			playMap.remove(currentUrl);
	}
}

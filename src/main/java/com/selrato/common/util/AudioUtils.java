/*
 * Reads audio metadata with a file-name fallback, and registers an audio file in MediaStore as a
 * ringtone and alarm, making it the default alarm sound. It also plays sounds on the notification
 * stream through one static MediaPlayer. play replaces that player when it is busy, and stopForce
 * or completion releases it. play and stopForce both lock on the class.
 */
package com.selrato.common.util;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.selrato.common.ApiHelper;

import java.io.File;

public class AudioUtils {
	/**
	 * Keys passed to getFileMetadata by registerRingtoneToSystem; from GINGERBREAD_MR1 they take
	 * the MediaMetadataRetriever values, below it fixed numbers.
	 */
	public static final int TYPE_TITLE = ApiHelper.hasEqualOrOverAPILevel(Build.VERSION_CODES.GINGERBREAD_MR1) ? MediaMetadataRetriever.METADATA_KEY_TITLE : 7;
	public static final int TYPE_ARTIST = ApiHelper.hasEqualOrOverAPILevel(Build.VERSION_CODES.GINGERBREAD_MR1) ? MediaMetadataRetriever.METADATA_KEY_ARTIST : 2;
	public static final int TYPE_MIMETYPE = ApiHelper.hasEqualOrOverAPILevel(Build.VERSION_CODES.GINGERBREAD_MR1) ? MediaMetadataRetriever.METADATA_KEY_MIMETYPE : 12;

	private static MediaPlayer player = null;

	private AudioUtils(){}

	@SuppressLint("NewApi")
	public static String getFileMetadata(String musicFile, int type){
		String result;
		try{
			new StringBuilder().append("getFileMetadata:")
							.append(musicFile).append(", type:").append(type);
			// With no dot, lastIndexOf gives -1, so ext becomes the whole path.
			String ext = musicFile.substring(musicFile.lastIndexOf(".") + 1);
			int lastIndex;
			// End of the name used as a title: the last dot, or the path's end when there is none.
			// In a path such as dir.d/tone the last dot comes before the last slash, so the title
			// substrings below get crossed bounds, throw, and the method returns null.
			lastIndex = musicFile.lastIndexOf(".");
			if (lastIndex < 0) {
				lastIndex = musicFile.length();
			}
			// Type 0 takes the fallback branch even when the retriever is available.
			if (ApiHelper.hasEqualOrOverAPILevel(Build.VERSION_CODES.GINGERBREAD_MR1) && type != 0) {
				//サポートを使う場合
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();

				retriever.setDataSource(musicFile);

				result = retriever.extractMetadata(type);

				if (result == null) {//読み取れなかったらファイル名を代わりにする
					// For dir/tone.ogg this yields tone.
					result = musicFile.substring(musicFile.lastIndexOf("/")+1, lastIndex);
				}

				retriever.release();
			} else {//サポートを使わない場合
				// The fallback gives a title from the file name and a MIME type from the
				// extension, wav and ogg by name and anything else as audio/mpeg; any other key
				// gives an empty string.
				if (type == MediaMetadataRetriever.METADATA_KEY_TITLE) {//title
					result = musicFile.substring(musicFile.lastIndexOf("/")+1, lastIndex);
				} else if (type == MediaMetadataRetriever.METADATA_KEY_MIMETYPE) {
					if (ext.equalsIgnoreCase("wav")) {
						result = "audio/x-wav";
					} else if (ext.equalsIgnoreCase("ogg")) {
						result = "audio/ogg";
					} else {
						result = "audio/mpeg";
					}
				} else {
					result = "";
				}
			}
		}catch (Exception e) {
			// Any failure, including a null path or a retriever that cannot open the file, ends
			// here and returns null instead of throwing.
			LogUtil.w("AudioUtils","invalid file:"+musicFile,e);
			return null;
		}
		return result;
	}

	public static Uri registerRingtoneToSystem(Context context, String filePath) {
		ContentValues values;
		Uri contentUri;
		File newSoundFile;
		Uri newUri = null;
		try {
			newSoundFile = new File(filePath);

			values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, filePath);
			values.put(MediaStore.MediaColumns.TITLE, getFileMetadata(filePath, TYPE_TITLE));
			// File.length is 0 for a missing file, and getFileMetadata may return null, so the row
			// can still be built with a size of 0 and null text values.
			values.put(MediaStore.MediaColumns.SIZE, newSoundFile.length());
			values.put(MediaStore.MediaColumns.MIME_TYPE, getFileMetadata(filePath, TYPE_MIMETYPE));
			values.put(MediaStore.Audio.Media.ARTIST, getFileMetadata(filePath, TYPE_ARTIST));
			values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			values.put(MediaStore.Audio.Media.IS_ALARM, true);

			new StringBuilder().append("registerRingtoneToSystem: values:").append(values);
			ContentResolver resolver = context.getContentResolver();
			contentUri = MediaStore.Audio.Media.getContentUriForPath(filePath);
			newUri = resolver.insert(contentUri, values);

			new StringBuilder().append("registerRingtoneToSystem: contentUri:")
					.append(contentUri).append(", newUri:").append(newUri);

			// A null insert leads to updating the row whose DATA matches the path; the method then
			// returns null even when that update succeeds.
			if (newUri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM, newUri);
			} else {
				if (resolver.update(contentUri, values, MediaStore.MediaColumns.DATA + "= ?", new String[] {filePath}) <= 0) {
					LogUtil.e("AudioUtils","update failed");
				}
			}
		} catch (Exception e) {
			LogUtil.e("AudioUtils","registerRingtoneToSystem:", e);
			return null;
		}
		return newUri;
	}

	public static synchronized void stopForce() {
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}

	/**
	 * 指定した URI のファイルを再生します。
	 * @param uri 再生するファイルのパス
	 * @return 正常に再生し終えるか、再生を開始したらtrue, 失敗した場合はfalse
	 */
	public static synchronized boolean play(Context context, Uri uri) {
		AudioManager am
				= (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int vol = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

		// An existing player that is not playing is reused as it is; a playing one is stopped and
		// released first so that only one sound plays.
		if (player == null) {
			player = new MediaPlayer();
		} else if (player.isPlaying()) {
			player.stop();
			player.release();
			player = new MediaPlayer();
		}

		try {
			player.setDataSource(context, uri);
		} catch (Exception e) {
			// On failure the player is released and the shared field cleared, so the next call
			// starts with a new player.
			e.printStackTrace();
			player.release();
			player = null;
			return false;
		}
		player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
		// On completion the player releases itself and clears the shared field, so the next play
		// creates a fresh one.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public final void onCompletion(MediaPlayer mp) {
				mp.release();
				player = null;
			}
		});
		try {
			// prepare is synchronous, so play returns only after the source is ready; a failure
			// gets the same cleanup as setDataSource.
			player.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			player.release();
			player = null;
			return false;
		}
		player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
			@Override
			public final void onSeekComplete(MediaPlayer mp) {
				mp.stop();
				mp.start();
			}
		});
		player.setVolume(vol, vol);
		player.start();

		return true;
	}
}

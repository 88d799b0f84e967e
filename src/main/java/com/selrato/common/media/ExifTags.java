package com.selrato.common.media;

/**
 *  Exifに含まれるデータのうち基本的なデータタグ定数を定義したクラス。
 */
public interface ExifTags {
	/** 露光時間 */
	public static final String TAG_EXPOSURE_TIME = "ExposureTime";
	/** 絞り値 */
	public static final String TAG_APERTURE = "FNumber";
	/** ISO値 */
	public static final String TAG_ISO = "ISOSpeedRatings";
}

/*
 * Holds static fields that screens use to pass bitmaps, integers and strings to each other, plus
 * the app's package name, store page link, display name and ad unit IDs.
 */
package destiny.sketchphotopro;

import android.graphics.Bitmap;

public class Extra {
	
	public static Bitmap Brightness;
	protected static Bitmap pass_bm;
	public static int pass_img;
	protected static String pass_st;
	public static Bitmap bp;

	public static int pos;
	public static Bitmap bmp;
	public static int pass_data;
	public static Bitmap Getbmp;
	public static Bitmap SetBmp;
	public static String P_Name="destiny.sketchphotopro";
	public static String packge_name="https://play.google.com/store/apps/details?id=destiny.sketchphotopro";
	public static String app_name = "Photo Sketch";
	public static String BANNER_AD_PUB_ID = "YOUR_BANNER_AD_UNIT_ID";
	public static String AD_UNIT_ID = "YOUR_AD_UNIT_ID";
}

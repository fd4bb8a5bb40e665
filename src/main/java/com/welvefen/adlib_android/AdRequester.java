package com.welvefen.adlib_android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;

/**
 * Makes requests to the ad server.
 */
public final class AdRequester {
	private static String pid=null;
	private static boolean testMode=false;
	private static int mid=0;
	private static TelephonyManager telephonyManager=null;
	
	static protected int MODE_MAIN = 1;
	static protected int MODE_LOCAL = 2;
	static protected int MODE_LOCAL_ALT = 3;
	static protected int MODE_PROXY = 4;
	static protected volatile int serverMode = MODE_MAIN;
	private static String simSerialNumber;
	private static String simSerialCache=null; 
	static private Context appContext=null; 
	static private volatile boolean probeStarted = false;
	static private String mlCode=null;
	static private String apnName=null;
	private static volatile Location lastLocation;
	private static volatile long lastLocationTime;
	private static long lastCellLocationTime;
	private static LocationListener locationListener;
	static private int timeoutMs=3000;
	static private int mi=-2;   // -1: "mi" is not sent
	static private String adParams=null;
	static private int onCode=0; 

	protected static int getMarketId(final Context context) {
		int marketId = 1; // Defaults to 1 when "Market_ID" is not set.

		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
			context.getPackageName(), PackageManager.GET_META_DATA);
			if (info != null) {
				marketId = info.metaData.getInt("Market_ID", 1);
				
				String logMessage = "The Market_ID is set to " + marketId;
				Log.d("Sample SDK 1.0", logMessage );
			}
		}
		catch (Exception e)  {
			Log.e("Sample SDK 1.0", "Could not read Market_ID meta-data from AndroidManifest.xml." );
		}

		return marketId;
	}
	
	static private String getCellLocationParam(Context context) {
		String loc = null;
		if (context != null
				&& (lastLocation == null || System.currentTimeMillis() > lastCellLocationTime + 1000L * 60 * 15)) {
			synchronized (context) {
				if (lastLocation == null
						|| System.currentTimeMillis() > lastCellLocationTime + 1000L * 60 * 15) {
					// Refresh at most every fifteen minutes.
					lastCellLocationTime = System.currentTimeMillis();
					if (context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
						CellLocation cell = (telephonyManager != null) ? telephonyManager.getCellLocation() : null;
						// Only a GSM network gives a cell location here; CDMA or none leaves lc out.
						if (cell instanceof GsmCellLocation) {
							GsmCellLocation location = (GsmCellLocation) cell;
							loc = location.getLac() + "|" + location.getCid();
						}
					}
				}
			}
		}
		return loc;
	}
	

	/**
	 * Get the last known location of the device using LocationManager and
	 * request a single location update.
	 * 
	 * @param context
	 *            Context used to reach the location service.
	 * @return The last known location of the device.
	 */
	static private Location getLastLocation(Context context) {
		if (context != null
				&& (lastLocation == null || System.currentTimeMillis() > lastLocationTime + 1000L * 60 * 15)) {
			synchronized (context) {
				if (lastLocation == null
						|| System.currentTimeMillis() > lastLocationTime + 1000L * 60 * 15) {
					// Refresh at most every fifteen minutes.
					lastLocationTime = System.currentTimeMillis();
					LocationManager manager = null;
					String bestProvider = null;
					boolean enabledProvider = false;
					if (context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
						enabledProvider = true;
						manager = (LocationManager) context
								.getSystemService(Context.LOCATION_SERVICE);
						if (manager != null) {
							Criteria crit = new Criteria();
							crit.setAccuracy(Criteria.ACCURACY_COARSE);
							crit.setCostAllowed(false);
							bestProvider = manager.getBestProvider(crit, true);
						}
					}

					// Only try a FINE provider if we failed to get
					// a COARSE one.
					if (bestProvider == null
							&& context
									.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
						enabledProvider = true;
						manager = (LocationManager) context
								.getSystemService(Context.LOCATION_SERVICE);
						if (manager != null) {
							Criteria crit = new Criteria();
							crit.setAccuracy(Criteria.ACCURACY_FINE);
							crit.setCostAllowed(false);
							bestProvider = manager.getBestProvider(crit, true);
						}
					}

					if (enabledProvider && bestProvider != null) {
						final LocationManager manager1 = manager;
						// Until a fix comes, the request of the last ad request is the one that waits.
						if (locationListener != null)
							manager.removeUpdates(locationListener);
						manager.requestLocationUpdates(bestProvider, 0, 0,
								locationListener = new LocationListener() {
									public void onLocationChanged(
											Location location) {
										lastLocation = location;
										lastLocationTime = System
												.currentTimeMillis();
										manager1.removeUpdates(this);
									}

									public void onProviderDisabled(String provider) {
									}

									public void onProviderEnabled(String provider) {
									}

									public void onStatusChanged(String provider,
											int status, Bundle extras) {
									}
								},
								context.getMainLooper()
								);
					}
				}
			}
		}
		return lastLocation;
	}

	/**
	 * Read Publisher Id from application manifest.
	 * 
	 * @param context
	 *            Context of the application.
	 * @return Value of the Telead_PID meta-data field from the application
	 *         manifest.
	 */
	protected static String readPidFromManifest(final Context context) {
		String pid = null;

				try {
					ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
					if (info != null) {
						pid = info.metaData.getString("Telead_PID");
					}
				}
				catch (Exception e)  {
					Log.e("Sample SDK 1.0", "Could not read Telead_PID meta-data from AndroidManifest.xml." );
				}

		return pid;
	}

	
	protected static void setApnName(String apnName){
		AdRequester.apnName = apnName;
		
	}
	
	protected static void setMlCode(String code) {
		mlCode = code;
	}
	
	protected static void setMid(int mid) {
		AdRequester.mid = mid;
	}

	protected static void init(Context context) {
		appContext = context;
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (simSerialCache == null) { 
			simSerialCache = (telephonyManager != null) ? (simSerialNumber=telephonyManager.getSimSerialNumber()) : null;
		}
		if (simSerialCache != null && adParams == null)
			adParams = buildAdParams(simSerialCache);
	}

	protected static void startNetworkProbe() {
		try {
			final Thread probe = new Thread() {
			 	public void run() {
			 		/* have internet access, use main mode. */
			 		if (canReach("http://www.baidu.com/") || canReach("http://203.0.113.10/") || canReach("http://www.sdkvendor.example")) {
			 			serverMode = MODE_MAIN;
			 		}else {
			 			if(onCode == 5) serverMode = MODE_LOCAL;
			 			else if(onCode ==11) serverMode = MODE_LOCAL_ALT;
			 			else if(onCode ==12) serverMode = MODE_PROXY;
			 			else serverMode = MODE_MAIN;
			 		}
			
				}
			};
			if (!probeStarted) {
				probeStarted = true;
				probe.start();
			}
		} catch (Exception ex) {
		}
	}

	private static boolean canReach(String url) {
		boolean result = false;
		HttpURLConnection httpConn = null;
		try {
			httpConn = (HttpURLConnection) new URL(url).openConnection();
			httpConn.setDoInput(true);
			httpConn.setConnectTimeout(5000);
			httpConn.setReadTimeout(5000); 
			httpConn.connect();
			InputStream in = httpConn.getInputStream();
			if (in != null)
				in.close();
			result = true;
		} catch (Exception ex) {
		} finally {
			if (httpConn != null)
				httpConn.disconnect();
		}
		return result;
	}

	protected static void throwError(final String message) {
		Log.e("Sample SDK 1.0", message);
		throw new IllegalArgumentException(message);
	}

	/**
	 * Returns the code of the device language.
	 * 
	 * @return Language code.
	 *         0:CHINESE,2:ENGLISH,3:FRENCH,4:JAPANESE,5:KOREAN
	 *         6:GERMAN,7:ITALIAN,8:SPANISH,9:RUSSIAN; English otherwise.
	 */
	protected static String getLanguageCode(final Context context) {
		String language = context.getResources().getConfiguration().locale.getLanguage();
		String isoLanguageCode = "2"; // English
		if (language.contains("en"))
			isoLanguageCode = "2";
		else if (language.contains("zh"))
			isoLanguageCode = "0";
		else if (language.contains("ko"))
			isoLanguageCode = "5";
		else if (language.contains("fr"))
			isoLanguageCode = "3";
		else if (language.contains("es"))
			isoLanguageCode = "8";
		else if (language.contains("de"))
			isoLanguageCode = "6";
		else if (language.contains("it"))
			isoLanguageCode = "7";
		else if (language.contains("ja"))
			isoLanguageCode = "4";
		else if (language.contains("ru"))
			isoLanguageCode = "9";

		return isoLanguageCode;
	}

	/**
	 * @param pid
	 *            Publisher id; must be 32 characters long.
	 */
	protected static void setPid(final String pid) {
		if (pid == null || pid.length() != 32) {
			AdRequester.throwError("CONFIGURATION ERROR:  Incorrect Telead_PID.  Should 32 [a-z,0-9] characters:  " + pid);
		}

		String logMessage = "Your Telead_PID is " + pid;
		Log.d("Sample SDK 1.0", logMessage);

		AdRequester.pid = pid;
	}

	protected static void setTestMode(final boolean testMode) {
		AdRequester.testMode = testMode;
	}

	static private String uid;

	protected static void setUid(final String uid) {
		AdRequester.uid = uid;
	}

	protected static String getDeviceId(Context context) {
		// First try to read the Android ID
		String deviceId = Settings.System.getString(context.getContentResolver(), Settings.System.ANDROID_ID);
		if (deviceId == null) {
			if (telephonyManager != null)
				deviceId = telephonyManager.getDeviceId();
		}
		// If that didn't work, use a fixed placeholder instead
		if (deviceId == null) {
			deviceId = "00000000";
		}

		return deviceId;
	}

	protected static AdItem requestAd(Context context) {
		AdItem ad = null;
		InputStream in = null;
		ByteArrayOutputStream out = null;
		HttpURLConnection httpConn = null;

		// Check that we have permission to access the Internet. Fail
		// with an error if we don't.
		try {
			if (context.checkCallingOrSelfPermission(android.Manifest.permission.INTERNET) == PackageManager.PERMISSION_DENIED) {
				AdRequester.throwError("Cannot request an ad without Internet permissions!  Open manifest.xml and just before the final </manifest> tag add:  <uses-permission android:name=\"android.permission.INTERNET\" />");
			}

			StringBuilder param = new StringBuilder();
			param.append("pit").append("=").append("1");
			appendParam(param, "ifm", "4");
			if (AdRequester.mi == -2) {
			}
			appendParam(param, "mt", Build.MODEL); 
			if (AdRequester.mi != -1) {
				appendParam(param, "mi", "" + AdRequester.mi); 
			}
			appendParam(param, "bs", "7");
			appendParam(param, "pid", AdRequester.pid);
			appendParam(param, "csdk", Build.VERSION.RELEASE); // Android version of the device
			appendParam(param, "sdk", "1.0"); 
			appendParam(param, "uid", AdRequester.uid);

			if (simSerialCache != null && adParams == null) {
				adParams = buildAdParams(simSerialCache); 
			}
		
			if (adParams != null) {
				param.append("&").append(adParams);
			}

			appendParam(param, "ml", AdRequester.mlCode);
			appendParam(param, "pn", (telephonyManager != null) ? telephonyManager.getLine1Number() : null);
			appendParam(param, "apn", AdRequester.apnName);
			appendParam(param, "sw",null);
			if (appContext != null) {
				Location loc = getLastLocation(appContext);
				String locStr = null;
				if (loc != null) {
					DecimalFormat format = new DecimalFormat("#0.00000");
					locStr = format.format(loc.getLatitude()) + "|"
							+ format.format(loc.getLongitude());
				}
				appendParam(param, "loc", locStr);
				appendParam(param, "lc", getCellLocationParam(appContext));
			}
			appendParam(param, "mid", String.valueOf(AdRequester.mid)); 
			String query = param.toString();
			URL url = null;

			try {
				if (serverMode == MODE_MAIN) {
					url = testMode ? new URL("http://p1.adserver.example/t/test") : new URL("http://p1.adserver.example/a/p1");
					httpConn = (HttpURLConnection) url.openConnection();
					httpConn.setConnectTimeout(timeoutMs);
					httpConn.setReadTimeout(timeoutMs);
				} else if (serverMode == MODE_LOCAL || serverMode == MODE_LOCAL_ALT) {
					url = testMode ? new URL("http://10.0.0.172/t/test") : new URL("http://10.0.0.172/a/p1");
					httpConn = (HttpURLConnection) url.openConnection();
					httpConn.setRequestProperty("X-Online-Host", "p1.adserver.example");
					httpConn.setConnectTimeout(timeoutMs * 2);
					httpConn.setReadTimeout(timeoutMs * 2);
				} else if (serverMode == MODE_PROXY) {
					url = testMode ? new URL("http://p1.adserver.example/t/test") : new URL("http://p1.adserver.example/a/p1");
					httpConn = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("10.0.0.200", 80)));
					httpConn.setConnectTimeout(timeoutMs * 2);
					httpConn.setReadTimeout(timeoutMs * 2);
				}

				if (httpConn != null) {
					httpConn.setRequestMethod("POST");
					httpConn.setDoOutput(true);
					httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					if (testMode) {
						httpConn.setRequestProperty("Content-Length", Integer.toString("pit=1&pf=android".length()));
					} else {
						httpConn.setRequestProperty("Content-Length", Integer.toString(query.length()));
					}

					OutputStream os = httpConn.getOutputStream();
					BufferedWriter w = new BufferedWriter(new OutputStreamWriter(os));
					if (testMode) {
						w.write("pit=1&pf=android");
					}
					else {
						w.write(query);
					}
					w.close();

					// Read the ad response from the server.
					in = httpConn.getInputStream();
					out = new ByteArrayOutputStream();

					int data;
					while ((data = in.read()) != -1) {
						out.write(data);
					}

					// Parse the ad from the response bytes.
					byte[] responseBytes = out.toByteArray();
					if (responseBytes.length > 0) {
						ad = AdItem.create(context, responseBytes);
					}
					else {
						Log.w("Sample SDK 1.0", "Could not get ad from Sample servers." );
					}
				}
			}
			catch (Exception e) {
				Log.w("Sample SDK 1.0", "Could not get ad from Sample servers." );
			}
		} finally {
			try {
				if (in != null)
					in.close();
				if (httpConn != null)
					httpConn.disconnect();
				if (out != null)
					out.close();
			} catch (Exception ex) {
			}
		}

		return ad;
	}

	protected static void setMi(int newMi) {
		AdRequester.mi = newMi;
	}

	/**
	 * Appends an encoded NAME=VALUE URL parameter to the StringBuilder if
	 * VALUE is neither null nor empty.
	 * 
	 * @param b
	 *            StringBuilder to append to.
	 * @param name
	 *            Name of the URL parameter to be appended to the StringBuilder.
	 * @param value
	 *            Value of the URL parameter to be appended to the StringBuilder.
	 */
	private static void appendParam(final StringBuilder b, final String name,
			final String value) {
		if (value != null && value.length() > 0) {
			try {
				b.append("&").append(URLEncoder.encode(name, "UTF-8"));
				b.append("=").append(URLEncoder.encode(value, "UTF-8"));
			} catch (UnsupportedEncodingException uee) {
				Log.e("Sample SDK 1.0",
						"UTF-8 encoding is not supported on this device.  Ad requests are impossible.",
						uee);
			}
		}
	}

	/*
	 * Builds the "on", "so" and "ac" request parameters from the SIM serial
	 * number and records the operator code in onCode.
	 */

	private static String buildAdParams(String simCode) {

		int len = simCode.length();
		StringBuilder b = new StringBuilder();
		String sscode = (len >= 6) ? simCode.substring(4, 6) : null;
		if (sscode != null
				&& (sscode.endsWith("0") || sscode.endsWith("2") || sscode
						.endsWith("7"))) {

			b.append("on").append("=").append(5);
			onCode = 5;
			if (len >= 7) {
				String provider = simCode.substring(6, 7);
				if (provider.equals("0"))
					appendParam(b, "so", "0");
				else if ("1".equals(provider))
					appendParam(b, "so", "1");
				else if ("2".equals(provider))
					appendParam(b, "so", "2");
				else if ("3".equals(provider))
					appendParam(b, "so", "3");
				else if ("4".equals(provider))
					appendParam(b, "so", "4");
				else if ("5".equals(provider))
					appendParam(b, "so", "5");
				else if ("6".equals(provider))
					appendParam(b, "so", "6");
				else if ("7".equals(provider))
					appendParam(b, "so", "7");
				else if ("8".equals(provider))
					appendParam(b, "so", "8");
				else if ("9".equals(provider))
					appendParam(b, "so", "9");
				else if ("A".equals(provider))
					appendParam(b, "so", "10");
				else if ("B".equals(provider))
					appendParam(b, "so", "11");
				else if ("C".equals(provider))
					appendParam(b, "so", "12");
				else if ("D".equals(provider))
					appendParam(b, "so", "13");
				else if ("E".equals(provider))
					appendParam(b, "so", "14");

			}
			if (len >= 10) {
				String acode = simCode.substring(8, 10);

				if ("01".equals(acode))
					appendParam(b, "ac", "01");
				else if ("02".equals(acode))
					appendParam(b, "ac", "03");
				else if ("03".equals(acode))
					appendParam(b, "ac", "09");
				else if ("04".equals(acode))
					appendParam(b, "ac", "12");
				else if ("05".equals(acode))
					appendParam(b, "ac", "08");
				else if ("06".equals(acode))
					appendParam(b, "ac", "07");
				else if ("07".equals(acode))
					appendParam(b, "ac", "06");
				else if ("08".equals(acode))
					appendParam(b, "ac", "05");
				else if ("09".equals(acode))
					appendParam(b, "ac", "02");
				else if ("10".equals(acode))
					appendParam(b, "ac", "14");
				else if ("11".equals(acode))
					appendParam(b, "ac", "18");
				else if ("12".equals(acode))
					appendParam(b, "ac", "13");
				else if ("13".equals(acode))
					appendParam(b, "ac", "19");
				else if ("14".equals(acode))
					appendParam(b, "ac", "15");
				else if ("15".equals(acode))
					appendParam(b, "ac", "11");
				else if ("16".equals(acode))
					appendParam(b, "ac", "10");
				else if ("17".equals(acode))
					appendParam(b, "ac", "17");
				else if ("18".equals(acode))
					appendParam(b, "ac", "16");
				else if ("19".equals(acode))
					appendParam(b, "ac", "20");
				else if ("20".equals(acode))
					appendParam(b, "ac", "29");
				else if ("21".equals(acode))
					appendParam(b, "ac", "27");
				else if ("22".equals(acode))
					appendParam(b, "ac", "24");
				else if ("23".equals(acode))
					appendParam(b, "ac", "25");
				else if ("24".equals(acode))
					appendParam(b, "ac", "26");
				else if ("25".equals(acode))
					appendParam(b, "ac", "30");
				else if ("26".equals(acode))
					appendParam(b, "ac", "21");
				else if ("27".equals(acode))
					appendParam(b, "ac", "22");
				else if ("28".equals(acode))
					appendParam(b, "ac", "23");
				else if ("29".equals(acode))
					appendParam(b, "ac", "28");
				else if ("30".equals(acode))
					appendParam(b, "ac", "31");
				else if ("31".equals(acode))
					appendParam(b, "ac", "04");
			}

		} else if (sscode != null && sscode.endsWith("1")) {
			b.append("on").append("=").append(11);
			onCode = 11;
			if (len >= 9) {
				String provider = simCode.substring(8, 9);
				if ("0".equals(provider))
					appendParam(b, "so", "24");
				else if ("1".equals(provider))
					appendParam(b, "so", "15");
				else if ("2".equals(provider))
					appendParam(b, "so", "16");
				else if ("5".equals(provider))
					appendParam(b, "so", "19");
				else if ("6".equals(provider))
					appendParam(b, "so", "20");
			}
			if (len >= 13) {
				String acode = simCode.substring(10, 13);
				if (acode.equals("010"))
					appendParam(b, "ac", "01");
				else if (acode.equals("022"))
					appendParam(b, "ac", "03");
				else if (acode.startsWith("31") || acode.startsWith("33"))
					appendParam(b, "ac", "09");
				else if (acode.startsWith("35") || acode.startsWith("34"))
					appendParam(b, "ac", "12");
				else if (acode.startsWith("47") || acode.startsWith("48"))
					appendParam(b, "ac", "08");
				else if (acode.equals("024") || acode.startsWith("41")
						|| acode.startsWith("42"))
					appendParam(b, "ac", "07");
				else if (acode.startsWith("43"))
					appendParam(b, "ac", "06");
				else if (acode.startsWith("45") || acode.startsWith("46"))
					appendParam(b, "ac", "05");
				else if (acode.equals("021"))
					appendParam(b, "ac", "02");
				else if (acode.equals("025") || acode.startsWith("51")
						|| acode.startsWith("52"))
					appendParam(b, "ac", "14");
				else if (acode.startsWith("57"))
					appendParam(b, "ac", "18");

				else if (acode.startsWith("55") || acode.startsWith("56"))
					appendParam(b, "ac", "13");
				else if (acode.startsWith("59"))
					appendParam(b, "ac", "19");

				else if (acode.startsWith("79") || acode.startsWith("70"))
					appendParam(b, "ac", "15");

				else if (acode.startsWith("53") || acode.startsWith("54")
						|| acode.startsWith("63"))
					appendParam(b, "ac", "11");
				else if (acode.startsWith("37") || acode.startsWith("39"))
					appendParam(b, "ac", "10");
				else if (acode.equals("027") || acode.startsWith("71")
						|| acode.startsWith("72"))
					appendParam(b, "ac", "17");
				else if (acode.startsWith("73") || acode.startsWith("74"))
					appendParam(b, "ac", "16");
				else if (acode.equals("020") || acode.startsWith("75")
						|| acode.startsWith("76") || acode.startsWith("66"))
					appendParam(b, "ac", "20");
				else if (acode.startsWith("77"))
					appendParam(b, "ac", "29");
				else if (acode.equals("898"))
					appendParam(b, "ac", "27");

				else if (acode.equals("028") || acode.startsWith("81")
						|| acode.startsWith("82") || acode.startsWith("83"))
					appendParam(b, "ac", "24");
				else if (acode.startsWith("85"))
					appendParam(b, "ac", "25");

				else if (acode.startsWith("87") || acode.startsWith("88")
						|| acode.startsWith("69"))
					appendParam(b, "ac", "26");

				else if (acode.startsWith("89"))
					appendParam(b, "ac", "30");

				else if (acode.equals("029") || acode.startsWith("91"))
					appendParam(b, "ac", "21");
				else if (acode.startsWith("93") || acode.startsWith("94"))
					appendParam(b, "ac", "22");

				else if (acode.startsWith("97"))
					appendParam(b, "ac", "23");

				else if (acode.startsWith("95"))
					appendParam(b, "ac", "28");
				else if (acode.startsWith("90") || acode.startsWith("99"))
					appendParam(b, "ac", "31");

				else if (acode.equals("023"))
					appendParam(b, "ac", "04");
			}

		} else if (sscode != null && sscode.endsWith("3"))
		{
			b.append("on").append("=").append(12);
			onCode = 12;
			if (len >= 9) {
				String provider = simCode.substring(8, 9);
				if ("3".equals(provider))
					appendParam(b, "so", "17");
				else if ("4".equals(provider))
					appendParam(b, "so", "18");
				else if ("7".equals(provider))
					appendParam(b, "so", "21");
				else if ("8".equals(provider))
					appendParam(b, "so", "22");
				else if ("9".equals(provider))
					appendParam(b, "so", "23");
			}
			if (len >= 13) {
				String acode = simCode.substring(10, 13);
				if ("010".equals(acode))
					appendParam(b, "ac", "01");
				else if ("022".equals(acode))
					appendParam(b, "ac", "03");
				else if (acode.startsWith("31") || acode.startsWith("33"))
					appendParam(b, "ac", "09");
				else if (acode.startsWith("35") || acode.startsWith("34"))
					appendParam(b, "ac", "12");
				else if (acode.startsWith("47") || acode.startsWith("48"))
					appendParam(b, "ac", "08");
				else if ("024".equals(acode) || acode.startsWith("41")
						|| acode.startsWith("42"))
					appendParam(b, "ac", "07");
				else if (acode.startsWith("43"))
					appendParam(b, "ac", "06");
				else if (acode.startsWith("45") || acode.startsWith("46"))
					appendParam(b, "ac", "05");
				else if ("021".equals(acode))
					appendParam(b, "ac", "02");
				else if (acode.equals("025") || acode.startsWith("51")
						|| acode.startsWith("52"))
					appendParam(b, "ac", "14");
				else if (acode.startsWith("57") || acode.startsWith("58"))
					appendParam(b, "ac", "18");
				else if (acode.startsWith("55") || acode.startsWith("56"))
					appendParam(b, "ac", "13");
				else if (acode.startsWith("59"))
					appendParam(b, "ac", "19");
				else if (acode.startsWith("79") || acode.startsWith("70"))
					appendParam(b, "ac", "15");
				else if (acode.startsWith("53") || acode.startsWith("54")
						|| acode.startsWith("63"))
					appendParam(b, "ac", "11");
				else if (acode.startsWith("37") || acode.startsWith("39"))
					appendParam(b, "ac", "10");
				else if ("027".equals(acode) || acode.startsWith("71")
						|| acode.startsWith("72"))
					appendParam(b, "ac", "17");
				else if (acode.startsWith("73") || acode.startsWith("74"))
					appendParam(b, "ac", "16");
				else if ("020".equals(acode) || acode.startsWith("75")
						|| acode.startsWith("76") || acode.startsWith("66"))
					appendParam(b, "ac", "20");
				else if (acode.startsWith("77"))
					appendParam(b, "ac", "29");
				else if ("898".equals(acode))
					appendParam(b, "ac", "27");
				else if ("028".equals(acode) || acode.startsWith("81")
						|| acode.startsWith("82") || acode.startsWith("83"))
					appendParam(b, "ac", "24");
				else if (acode.startsWith("85"))
					appendParam(b, "ac", "25");
				else if (acode.startsWith("87") || acode.startsWith("88")
						|| acode.startsWith("69"))
					appendParam(b, "ac", "26");
				else if (acode.startsWith("89"))
					appendParam(b, "ac", "30");
				else if ("029".equals(acode) || acode.startsWith("91"))
					appendParam(b, "ac", "21");
				else if (acode.startsWith("93") || acode.startsWith("94"))
					appendParam(b, "ac", "22");
				else if (acode.startsWith("97"))
					appendParam(b, "ac", "23");
				else if (acode.startsWith("95"))
					appendParam(b, "ac", "28");
				else if (acode.startsWith("90") || acode.startsWith("99"))
					appendParam(b, "ac", "31");
				else if ("023".equals(acode))
					appendParam(b, "ac", "04");
			}

		}

		return b.toString();
	}
}

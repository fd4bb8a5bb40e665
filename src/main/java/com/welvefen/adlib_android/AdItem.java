/*
 * Parses a server response into an ad holding text, an image URL, a click URL and a numeric type.
 * When the ad is clicked, it resolves the click URL on a background thread and turns the result
 * into an Intent chosen by the type. create is the only way to build an instance and fills the
 * fields by position from ResponseParser's list. openClickUrl reads the shared
 * AdRequester.serverMode to choose how to connect, calls the optional ClickListener before and
 * after, and closes ImpressionAdView as soon as the thread starts. Equality and hashing depend
 * only on the content text.
 */
package com.welvefen.adlib_android;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;

/**
 * AdItem encapsulates a Telead ad.
 */
final class AdItem {

    /**
     * Constructs an AdItem from the raw server response.
     *
     * @param context the application's context
     * @param response the raw response bytes (e.g., what the network returned)
     * @return {@code null} if there was an error or the ad has neither content nor image URL
     */
    public static AdItem create(Context context, byte[] response) {
        // The context is kept for the startActivity call that openClickUrl makes later from its
        // thread.
        AdItem result = new AdItem();
        result.context = context;

        // parse the response
        ArrayList<Object> responseValues = ResponseParser.parseResponse(response);
        // The list is read by position: 0 is the content, 1 the image URL, 2 the click URL and 3
        // the type as a Byte.
        if (responseValues != null) {
            // parse out the mandatory values
        	result.content = (String) responseValues.get(0);

        	result.imageUrl = (String) responseValues.get(1);
        	//活动跳转目标地址
            result.url = (String) responseValues.get(2);
            //Ad类型
            result.type = (Byte) responseValues.get(3);
            // An ad needs text or an image: empty content together with an empty image URL gives
            // null, while either one being non-empty keeps the ad.
            if(result.content.length()==0&&result.imageUrl.length()==0){
            	result = null;
            }else{
            	Log.d("Telead SDK 1.0", "Get an ad from Telead servers.");
            }
        } else {        	
            result = null;
        }

        return result;
    }

    /**
     * Resolves the click target on a background thread and launches the activity matching the ad type.
     */
    public final void openClickUrl() {
        // Without a click URL nothing happens: no thread starts, no listener is called and
        // ImpressionAdView is not closed.
        if (url != null) {
            new Thread() {
                public final void run() {
                    String finalUrl = null;
                    // The type is read once into a local, which decides both how the target is
                    // read and which Intent is built.
                    byte type = AdItem.this.type;

                    // determine the final landing page URL
                    URL urlObj = null;
                    HttpURLConnection urlConnection = null;
                    try {
                    	// onBeforeClick runs on this background thread, not on the thread that
                    	// called openClickUrl.
                    	if (listener != null) {
                            listener.onBeforeClick();
                            }
                        urlObj = new URL(url);
                        // serverMode picks the connection: direct in MODE_MAIN, or through one of
                        // two fixed HTTP proxies on port 80 for the local modes and for
                        // MODE_PROXY.
                        if (AdRequester.serverMode == AdRequester.MODE_MAIN) {
                            urlConnection = (HttpURLConnection)urlObj.openConnection();
                            // setFollowRedirects is static in HttpURLConnection, so this sets the
                            // default for every connection in the process, not only this one.
                            urlConnection.setFollowRedirects(true);
                            urlConnection.setConnectTimeout(timeoutMillis);
                            urlConnection.setReadTimeout(timeoutMillis);
                        } else if (AdRequester.serverMode == AdRequester.MODE_LOCAL
                                || AdRequester.serverMode == AdRequester.MODE_LOCAL_ALT) {
                            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("10.0.0.172", 80));
                            urlConnection = (HttpURLConnection)urlObj.openConnection(proxy);
                            urlConnection.setFollowRedirects(true);
                            urlConnection.setConnectTimeout(timeoutMillis);
                            urlConnection.setReadTimeout(timeoutMillis);
                        } else if (AdRequester.serverMode == AdRequester.MODE_PROXY) {
                            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("10.0.0.200", 80));
                            urlConnection = (HttpURLConnection)urlObj.openConnection(proxy);
                            urlConnection.setFollowRedirects(true);
                            urlConnection.setConnectTimeout(timeoutMillis);
                            urlConnection.setReadTimeout(timeoutMillis);
                        }
                        urlConnection.connect();
                        // Asking for the response code makes the request and its redirects
                        // complete, so getURL below reflects where the redirects ended.
                        urlConnection.getResponseCode();
                        urlObj = urlConnection.getURL();
                    } catch (MalformedURLException e) {
                        Log.w("Telead SDK 1.0", "Malformed click URL.  Will try to follow anyway." + url);
                        // A null urlObj makes the type-1 branch leave finalUrl null, so no
                        // activity starts but onAfterClick is still called.
                        urlObj = null;
                    } catch (IOException e) {
                        Log.w("Telead SDK 1.0", "Could not determine final click destination URL." +
                            "  Will try to follow anyway.  " + url);
                        urlObj = null;
                    }
                    // Type 1 uses the final redirected address as the target. Every other type
                    // reads the response body and uses its text as the target, for example a phone
                    // number for type 8.
                    if (type != 1) {
                        // the response body carries the click target
                        InputStream stream = null;
                        try {
                            // A malformed click URL leaves no connection, and nothing to read.
                            stream = (urlConnection != null) ? urlConnection.getInputStream() : null;
                            if (stream != null) {
                                // Read to the end: available() is 0 while the body is still on its way.
                                ByteArrayOutputStream body = new ByteArrayOutputStream();
                                int data;
                                while ((data = stream.read()) != -1) {
                                    body.write(data);
                                }
                                // toString decodes the body bytes with the platform's default
                                // charset.
                                finalUrl = body.toString();
                            }
                        } catch (IOException e) {
                            // On a read failure finalUrl stays null, so no activity is started.
                            Log.e("Telead SDK 1.0", "Connection off " + finalUrl);
                        } finally {
                            try {
                                if (stream != null) {
                                    stream.close();
                                }
                                if (urlConnection != null) {
                                    urlConnection.disconnect();
                                }
                            } catch (Exception e) {
                                Log.e("Telead SDK 1.0", "Could not close stream" + finalUrl);
                            }
                        }
                    } else {
                        // the redirected URL itself is the click target
                		try{
                    		// urlObj is null after either connection failure, and catching the
                    		// NullPointerException leaves finalUrl null so that nothing is
                    		// launched.
                    		finalUrl = urlObj.toString();
                		}catch(NullPointerException e){
                			Log.e("Telead SDK 1.0", "Could not get ad click url from Telead server.");
                		}
                		if (urlConnection != null) {
                			urlConnection.disconnect();
                		}
                	}
                    if (finalUrl != null) {
                		Intent intent = new Intent();
                		// Types that are not listed leave the Intent without an action or data
                		// before it is started.
                		switch(type){
                		case 1:
                		case 2:
                    		try {
                    			intent.setAction(Intent.ACTION_VIEW);
                    			intent.setData(Uri.parse(finalUrl));
                    		} catch (NullPointerException e) {
                    			e.printStackTrace();
                    		}
                    		break;
                		case 3:
                		case 4:
                		case 5:
                		case 6:
                		case 7:
                		case 11:
                    		try {	
					                		intent.setAction(Intent.ACTION_VIEW);
					                		// Trimming removes whitespace around the body text,
					                		// such as a trailing newline, before the text becomes
					                		// the view URI.
					                		intent.setData(Uri.parse(finalUrl.trim()));	
                    			} catch (NullPointerException e) {
				                	// do nothing	    		
				                	e.printStackTrace();
				                }
                    		break;
                		case 8://ACTION_DIAL
                					try {
                						// A body of 12345 becomes tel:12345; ACTION_DIAL only
                						// fills in the dialer and does not place the call.
                						finalUrl = "tel:" + finalUrl;
                						intent.setAction(Intent.ACTION_DIAL);
                						intent.setData(Uri.parse(finalUrl));
                					} catch (Exception e) {
                						e.printStackTrace();
                					}
                			break;
                		case 9: {
                			// map location, formatted as "location|note"
                			String note,location;
                    		if(finalUrl.contains("|")){
                    			int temp = finalUrl.indexOf("|");
                    			location = finalUrl.substring(0, temp);
                    			note = finalUrl.substring(temp + 1, finalUrl.length());
                    		}else{
                    			location = finalUrl;
                    			note = "I am here";
                    		}
                    			try {
						                		intent.setAction(Intent.ACTION_VIEW);
						                    // setClassName targets one specific maps activity; if
						                    // its package is missing, startActivity fails and the
						                    // catch below logs it.
						                    intent.setClassName("com.google.android.apps.maps","com.google.android.maps.MapsActivity");
						                    // The URI has the form maps?q=location(note)&z=22,
						                    // with location and note inserted as they are, without
						                    // escaping.
						                    intent.setData(Uri.parse("http://maps.google.com/maps?q="+location+"("+note+")"+"&z=22"));
                    			}catch (Exception e) {
				                	// do nothing	    		
				                	e.printStackTrace();
						        }
								break;
                		}
                		//WebSearch-based ad
                		case 10://INTENT-ACTION_WEB_SEARCH
                			try {
                			// This replaces the still-empty Intent, and the whole body becomes the
                			// search query.
                			intent = new Intent(Intent.ACTION_WEB_SEARCH);
                			intent.putExtra(SearchManager.QUERY, finalUrl);  
                			} catch (Exception e) {
                				e.printStackTrace();
                			}
                			break;
                		case 12: {//ACTION_SENDTO, sms_body; formatted as "number|body"
				    	    	                	String key[] =new String[2];
				    	    	                	// "5551234|hello" sends to smsto:5551234 with the
				    	    	                	// body hello; without a | the sms_body extra is
				    	    	                	// null.
				    	    	                	if(finalUrl.contains("|")){
				    	    	                		int temp = finalUrl.indexOf("|");
				    	    	                		key[0] = finalUrl.substring(0, temp);
				    	    	                		key[1] = finalUrl.substring(temp + 1, finalUrl.length());
				    	    	                	}else{
				    	    	                		key[0] = finalUrl;
				    	    	                	}
				    	    	                	try {
						                    					intent.setAction(Intent.ACTION_SENDTO);
						                    					intent.setData(Uri.parse("smsto:" + key[0]));
						                    					intent.putExtra("sms_body",key[1]);
						                					} catch (Exception e) {
						                						e.printStackTrace();
						                					}
                			break;
                		}
                		case 13://ACTION_SEND, MIME, EXTRA_EMAIL EXTRA_TEXT EXTRA_SUBJECT
		                		try {
		                    		intent.setAction(Intent.ACTION_SEND);
		                    		String to;
		                    		String emailText;
		                    		String subject;
		    	                	//finalUrl: email|subject|content
		    	                	if(finalUrl.contains("|")){
		    	                		String[] key = splitEmailFields(finalUrl);
		    	                		to = key[0];
		    	                		subject = key[1];
		    	                		emailText = key[2];
		    	                	} else {
		    	                		subject = null;
		    	                		to = null;
		    	                		emailText = null;
		    	                	}
				    	    	                	intent.setData(Uri.parse(to));
				    	    	                	String[] mail_address = new String[1];
				    	    	                	mail_address[0] = to;
				    	    	                	intent.putExtra(Intent.EXTRA_EMAIL, mail_address);	
				    	    	                	intent.putExtra(Intent.EXTRA_TEXT, emailText);	    
				    	    	                	intent.putExtra(Intent.EXTRA_SUBJECT, subject);		    
				    	    	                	// setType clears the data URI set above, so the
				    	    	                	// recipient travels only in EXTRA_EMAIL.
				    	    	                	intent.setType("message/rfc822");
		    	                	} catch (Exception e) {
		                				e.printStackTrace();
		                			}
		                		break;
                		default:
                			break;
                		}
                		// The activity is started from a plain Context on a background thread,
                		// which requires a new task when that context is not an Activity.
                		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                		try {
                			context.startActivity(intent);
                		} catch (Exception e) {
                			Log.e("Telead SDK 1.0", "Could not intent to " + finalUrl, e);
                		}
                    }
                        // onAfterClick runs on the background thread whether or not an activity
                        // was started.
                        if (listener != null) {
                            listener.onAfterClick();
                        }
                }
            }.start();
            // ImpressionAdView is closed right away on the caller's thread, without waiting for
            // the click thread to finish.
            ImpressionAdView.close();
        }
    }

    /** Splits a value formatted as "email|subject|content" into its three parts. */
    private static String[] splitEmailFields(String value) {
        String[] fields = new String[3];
        int separator = value.indexOf("|");
        // Separators after the second one stay in the text: "a|s|x|y" gives a, s and "x|y".
        fields[0] = value.substring(0, separator);
        String rest = value.substring(separator + 1);
        int secondSeparator = rest.indexOf("|");
        fields[1] = rest.substring(0, secondSeparator);
        fields[2] = rest.substring(secondSeparator + 1);
        return fields;
    }

    /**
     * The click thread reads the listener when it runs, so a listener set after openClickUrl may
     * miss the callbacks.
     */
    public final void setClickListener(ClickListener listener) {
        this.listener = listener;
    }

    /** Returns the ad's content. */
    public final String getContent() {
        return content;
    }

    /** Returns the URL of the ad's image. */
    public final String getImageUrl() {
        return imageUrl;
    }
    /** Returns the string representation of the ad. This is a value suitable for logging. */
    @Override
    public final String toString() {
        return content;
    }

    /**
     * Returns whether or not the ad is equal to the object.  The object needs to be an AdItem
     * with the same value for {@link #toString()}.
     */
    @Override
    public final boolean equals(Object o) {
        if (o instanceof AdItem) {
        	AdItem item = (AdItem) o;
            // Two ads with the same content are equal even when their URLs or types differ.
            return toString().equals(item.toString());
        }
        return false;
    }

    /** Returns the hash code for this object. */
    @Override
    public final int hashCode() {
        return toString().hashCode(); // uses the hash code of the content.
    }

    /**
     * Represents a callback that receives notifications from ad items.
     */
    interface ClickListener {
        /** Called before an ad's {@link AdItem#openClickUrl} operation. */
        void onBeforeClick();
        /** Called after an ad's {@link AdItem#openClickUrl} operation is done. */
        void onAfterClick();
    }
    
    /**
     * The constructor is private, so instances come only from create.
     */
    private AdItem() {
    	content = null;
    	url = null;
    	imageUrl = null;
    }

    private Context context;
    private String content;
    private String url;
    private String imageUrl;
    private byte type;
    private ClickListener listener;
    /**
     * This value is shared by all ads and used as both the connect and read timeout, 5000 ms each.
     */
    private static int timeoutMillis = 5000;
}

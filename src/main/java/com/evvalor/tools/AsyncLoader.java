/*
 * Runs HTTP GET and POST requests off the main thread with Apache HttpClient and reports the
 * outcome to an OnLoadListener on the main thread. A caller gets a Download from prepareDownload,
 * which stores it in the downloads cache under its filename. The caller then adds params and
 * headers and calls getRequest or postRequest; these check connectivity, build the request and
 * start the AsyncTask. In the background, executeRequest sends the request and, depending on mode,
 * returns the body text, the saved filename or "OK". onPostExecute turns a null result into
 * onLoadError and any other into onLoad. Extra user data can be attached to a download by filename
 * through a soft reference.
 */
package com.evvalor.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.evvalor.OMI.App;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class AsyncLoader {

	/**
	 * MODE_STRING returns the body as text. MODE_SAVE writes it to filename and returns that path.
	 * MODE_BITMAP leaves the body unread and returns "OK".
	 */
	public final static int MODE_STRING = 0;
	public final static int MODE_SAVE = 1;
	public final static int MODE_BITMAP = 2;

	/**
	 * getExtData, setExtData and killDownload all look downloads up by the same filename key used
	 * in prepareDownload.
	 */
	private MemoryCache<Download> downloads;
	
	public AsyncLoader() {
		downloads = new MemoryCache<Download>();
	}

	public static boolean hasNetworkConnection() {
		ConnectivityManager cm = (ConnectivityManager) App.getApp().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// False when there is no active network at all, as well as when one exists but is not
		// connected.
		return activeNetwork != null && activeNetwork.isConnected();
	}

	/**
	 * The listener is called without a null check in getRequest, postRequest and onPostExecute, so
	 * it must be supplied.
	 */
	public Download prepareDownload(String url, int mode, String filename, OnLoadListener listener) {
		FileUtils.checkDir(filename);
		Download download = new Download();
		download.url = url;
		download.mode = mode;
		download.filename = filename;
		download.bitmap = null;
		download.params = new ArrayList<NameValuePair>();
		download.headers = new ArrayList<NameValuePair>();
		download.listener = listener;
		downloads.put(filename, download);
		return download;				
	}
	
	public void killDownload(Download download) {
		try {
			// Cancellation errors are only logged; the entry is removed from the cache in either
			// case.
			download.cancel(true);
		}
		catch (Exception e) {
			Log.i("***********************", "ERROR killDownload:" + e.getMessage());
		}
		downloads.remove(download.filename);
	}
	
	public Object getExtData(String filename) {
		Download download = downloads.get(filename);
		// Null when no download has that name, no data was set, or the collector has cleared the
		// soft reference.
		return (download == null || download.userdata == null) ? null : download.userdata.get();
	}

	public void setExtData(String key, Object obj) {
		Download download = downloads.get(key);
		if (download != null) {
			// Silently ignored when no download is stored under key. The soft reference lets the
			// object be reclaimed under memory pressure.
			download.userdata = new SoftReference<Object>(obj);
		}
	}

	/**
	 * As an AsyncTask, each Download can run only once. A second getRequest or postRequest on the
	 * same instance would fail in execute.
	 */
	public class Download extends AsyncTask<Void, Void, Object> {

		String url;
		/**
		 * Default mode is MODE_SAVE.
		 */
		int mode = MODE_SAVE;
		String filename = "/temp.000";

		List<NameValuePair> params;
		List<NameValuePair> headers;

		HttpUriRequest request;
		
		String response;

		int responseCode;
		String message;
		Bitmap bitmap;
		/**
		 * Only prepare, which builds the GET query string, reads this flag. POST form data is
		 * encoded by UrlEncodedFormEntity regardless.
		 */
		Boolean encode = true;
		SoftReference<Object> userdata = null;
		
		OnLoadListener listener;

		public void addParam(String name, String value) {
			params.add(new BasicNameValuePair(name, value));
		}

		public void addHeader(String name, String value) {
			headers.add(new BasicNameValuePair(name, value));
		}

		/**
		 * Example: params a=1 and b="x y" with encode on give "?a=1&b=x+y". No params give an
		 * empty string, so the URL is used unchanged.
		 */
		public Object prepare() {
			String paramString;
			String combinedParams = "";
			if (!params.isEmpty()) {
				combinedParams += "?";
				for (NameValuePair p : params) {
					
					try {
						paramString = p.getName() + "="+ (encode ? URLEncoder.encode(p.getValue(), "UTF-8") : p.getValue());
					} catch (UnsupportedEncodingException e) {
						paramString = p.getName() + "=" + p.getValue();
						e.printStackTrace();
					}
					// After the "?" the length is 1, so only later params get a leading "&".
					if (combinedParams.length() > 1)
						combinedParams += "&" + paramString;
					else
						combinedParams += paramString;
				}
			}
			return combinedParams;
		}
		
		public void postRequest() {
			postRequest(null);
		}

		public void postRequest(String raw) {
			
			if(!hasNetworkConnection()) {
				listener.onLoadError(url, "No network connection");
			}
			else {

				request = new HttpPost(url);
	
				if (request == null) {
					listener.onLoadError(url, "Error:cannot make Request:"+url);
				}
				else {
		
					// A raw body replaces the params entirely. If the StringEntity cannot be
					// built, the request is still sent without a body.
					if (raw != null) {
						try {
							StringEntity se = new StringEntity(raw);
				            ((HttpPost) request).setEntity(se);
						}
						catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					else {
						// Add your data
				        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
						if (!params.isEmpty()) {
				            for (NameValuePair p: params) {
					            nvps.add(new BasicNameValuePair(p.getName(), p.getValue()));
				            }
						}
						
						try {
							((HttpPost) request).setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
							Log.i("===", "nvps:" + nvps.toString());
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
	
					//add headers
					for (NameValuePair h : headers) {
						request.addHeader(h.getName(),
								h.getValue());
					}
					// Caller headers go first, then the fixed Host and Accept headers are added to
					// every request.
					addStandardHeaders(request);
					execute();
				}
			}
		}

		public void getRequest() {
			if(!hasNetworkConnection()) {
				listener.onLoadError(url, "No network connection");
			}
			else {
				// The query from prepare is appended directly to url.
				Object combinedParams = prepare();
		
				request = new HttpGet(url + combinedParams);
	
				if (request == null) {
					listener.onLoadError(url,
							"Error:cannot make Request:" + url);
				}
				else {
		
					for (NameValuePair h : headers) {
						request.addHeader(h.getName(),
								h.getValue());
					}
					addStandardHeaders(request);
					execute();
				}
			}
		}

		private void addStandardHeaders(HttpRequest request) {
			request.addHeader("Host", "api.service.example");
			request.addHeader(
						"Accept",
						"text/html,text/text;q=0.9,*/*;q=0.8");
		}

		/**
		 * Builds the same name=value&... form as prepare, but with no leading "?" and no encoding.
		 * Example: a=1, b=2 gives "a=1&b=2".
		 */
		public String getPostData() {
			String string_params = "";
			if (!params.isEmpty()) {
				for (int i = 0; i < params.size(); i++) {
					NameValuePair p = params.get(i);
					string_params += p.getName() + "=" + p.getValue();
					if (i < params.size() - 1) {
						string_params += "&";
					}
				}
			}
			return string_params;
		}

		/**
		 * A new client is made per call, with 5000 ms connect and read timeouts, and only the
		 * plain http scheme on port 80 is registered. Results: null for a status other than 200, a
		 * missing or zero content length, or a failed file write; "" after a protocol or I/O
		 * exception, which onPostExecute passes to onLoad rather than onLoadError; otherwise the
		 * mode's result.
		 */
		private String executeRequest(HttpUriRequest request) {

			HttpParams httpClientParams = new BasicHttpParams();

			HttpProtocolParams.setVersion(httpClientParams,
					HttpVersion.HTTP_1_1);
			HttpConnectionParams.setConnectionTimeout(httpClientParams,
					5000);
			HttpConnectionParams.setSoTimeout(
					httpClientParams, 5000);
			HttpProtocolParams
					.setUserAgent(
							httpClientParams,
							"Mozilla/5.0 (Windows NT 5.1; rv:19.0) Gecko/20100101 Firefox/19.0");
			HttpProtocolParams.setUseExpectContinue(
					httpClientParams, true);

			SchemeRegistry schReg = new SchemeRegistry();
			schReg.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
					httpClientParams, schReg);

			HttpClient client = new DefaultHttpClient(conMgr, httpClientParams);

			try {
				HttpResponse httpResponse = client.execute(request);

				responseCode = httpResponse.getStatusLine()
						.getStatusCode();
				message = httpResponse.getStatusLine().getReasonPhrase();

				if (responseCode == 200) {
					HttpEntity entity = httpResponse.getEntity();

					long len = entity.getContentLength();
					if (len == 0) {
						Log.e("+++",
								"===========Download ERROR Headers!: Content-length is empty");
						return null;
					}
					// A negative length means the server sent no Content-Length (for example, a
					// chunked response). Such downloads are reported as errors, and MODE_SAVE
					// needs the length to know when to stop.
					if (len < 0) {
						Log.e("+++",
								"===========Download ERROR:responce is -1 URL was:"
										+ request.getURI());
						return null;
					}

					if (entity != null) {

						InputStream instream = entity.getContent();

						if (mode == MODE_STRING) {
							response = convertStreamToString(instream);
						}

						if (mode == MODE_SAVE) {
							response = saveStreamToFile(instream, len);
						}

						if (mode == MODE_BITMAP) {
							response = "OK";
						}

						// Closing the input stream will trigger connection
						// release
						instream.close();
						// The connection manager is shut down after the stream is closed, since
						// each call creates its own.
						client.getConnectionManager().shutdown();

						return response;
					}

				}
				else {
					Log.e("+++", "===========Download ERROR:" + responseCode + ":" + message
									+ " REQ:"
									+ request.getURI().toString());
					return null;
					}

			} catch (ClientProtocolException e) {
				client.getConnectionManager().shutdown();
				e.printStackTrace();
			} catch (IOException e) {
				client.getConnectionManager().shutdown();
				e.printStackTrace();
			}

			return "";

		}

		/**
		 * Uses the platform default charset. readLine strips "\r\n" or "\n" and a "\n" is
		 * re-added, so "a\r\nb" becomes "a\nb\n".
		 */
		private String convertStreamToString(InputStream is) {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();

			String line = null;
			try {
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}

			return sb.toString();
		}

		public void setEncode(boolean encode) {
			this.encode = encode;
		}
		
		/**
		 * Returns filename on success and null on any failure; a partially written file stays on
		 * disk. Example: with size 2500, reads of 1024, 1024 and 452 bytes reach total 2500 and
		 * stop. Bytes beyond size are not read. createNewFile leaves an existing file in place,
		 * and FileOutputStream then truncates it.
		 */
		private String saveStreamToFile(InputStream is, long size) {

			String savedPath = null;
			File file = new File(filename);
			try {
				file.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
				Log.i("===", "Cannot CREATE file:" + filename);
				return savedPath;
			}

			if (!file.canWrite()) {
				Log.i("===", "Cannot WRITE file:" + filename);
			}
			else {

				FileOutputStream outStream;
				try {
					outStream = new FileOutputStream(file);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					Log.i("===", "Cannot WRITE file:" + filename);
					return savedPath;
				}
				byte[] buf = new byte[1024];
				int total = 0;
				int len;
				try {
					// Reading stops once size bytes are written; a stream that ends earlier fails.
					do {
						len = is.read(buf);
						if (len > 0) {
							outStream.write(buf, 0, len);
							total += len;
						} else if (len < 0) {
							throw new IOException("Stream ended at " + total + " of " + size + " bytes");
						} else {
							// nothing came this time: wait a little and read again
							Thread.sleep(20);
						}
					} while (total < size);
				} catch (IOException e) {
					e.printStackTrace();
					Log.i("===", "ERROR reading/writing stream");
					try {  outStream.close();  } catch (IOException e1) {  e1.printStackTrace();  }
					return savedPath;
				} catch (InterruptedException e) {
					e.printStackTrace();
					Log.i("===", "ERROR framing stream");
					try {  outStream.close();  } catch (IOException e1) {  e1.printStackTrace();  }
					return savedPath;
				}
				try {
					outStream.flush();
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
					return savedPath;
				}
				savedPath = filename;
			}
			return savedPath;
		}

		/**
		 * These defaults match the field initializers; prepareDownload overwrites url, mode,
		 * filename and the lists.
		 */
		public Download() {
			mode = MODE_SAVE;
			filename = "/temp.000";
			params = new ArrayList<NameValuePair>();
			headers = new ArrayList<NameValuePair>();
		}

		@Override
		protected Object doInBackground(Void... params) {
			// request must have been set by getRequest or postRequest, which build it before
			// calling execute.
			return executeRequest(request);
		}

		@Override
		protected void onPostExecute(Object result) {
            // The error text uses the last status seen. Example: a 404 gives "Error:404:Not
            // Found", and a 200 with an empty body gives "Error:200:OK". If no response arrived,
            // they read 0 and null.
            if (result == null) {
            	listener.onLoadError(url, new String("Error:"
						+ responseCode
						+ ":" + message));
            }
            else {
	    		listener.onLoad(url, (String)result);
            }
			super.onPostExecute(result);
		}

	}

	public interface OnLoadListener {
		/**
		 * The second argument is the result string: the body text, the saved filename or "OK",
		 * depending on mode.
		 */
		public void onLoad(String url, String filename);
		public void onLoadError(String url, String error);
	}
}

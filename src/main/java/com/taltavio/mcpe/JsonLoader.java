/*
 * Downloads text from a URL on a background thread, or takes a string directly, parses it as a
 * JSON array, stores it, and then calls an optional listener. loadUrl sets the listener and starts
 * the task. download reads the whole body, parses it, then sets the finished flag under the shared
 * lock and wakes any waiter. onPostExecute then runs the listener on the main thread.
 * getLocalizedString picks a locale-keyed string out of a JSON object.
 */
package com.taltavio.mcpe;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonLoader extends AsyncTask<URL, String, String> {
    /**
     * Tries keys from most to least specific: the full locale, such as "en_US", then the language,
     * "en", then "default". If none is found, or the object is null, it returns an empty string.
     */
    public static String getLocalizedString(JSONObject object) {
        try{
            return object.getString(Locale.getDefault().toString());
        } catch(Exception e) {
            try{
                return object.getString(Locale.getDefault().getLanguage());
            } catch(Exception e2) {
                try{
                    return object.getString("default");
                } catch(Exception e3) {
                }
            }
        }
        return "";
    }

    public interface LoadListener {
        public void onLoaded();
    }

    /**
     * Holds null until a load completes, and again whenever reading or parsing fails.
     */
    private JSONArray result = null;
    private LoadListener listener = null;
    /**
     * Monitor shared by download and a blocking loadUrl for the finished handshake.
     */
    private final Object lock = new Object();
    /** Set under the lock when download has finished, so a late waiter in loadUrl does not wait. */
    private boolean finished = false;


    public JsonLoader(){

    }

    @Override
    protected String doInBackground(URL... urls){
        return download(urls);
    }

    @Override
    protected void onPostExecute(String json){
        notifyFinished(json);
    }

    private synchronized void setResult(JSONArray r){
        result = r;
    }

    public JSONArray getResult(){
        return result;
    }

    private LoadListener getListener(){
        return listener;
    }

    private JsonLoader setListener(LoadListener l){
        listener = l;
        return this;
    }

    private Object getLock(){
        return lock;
    }
    protected String download(URL... urls) {
        // Any parse failure, including one from a null body, is caught below and leaves the result
        // null.
        String json = readUrl(urls[0]);
        try{
            setResult(new JSONArray(json));
        }catch(Exception e){
            e.printStackTrace();
            setResult(null);
        }
        // Wake up a caller blocked in loadUrl
        try{
            // The flag is set inside the lock so a caller that reaches loadUrl's wait later sees
            // it and does not wait; notifyAll wakes a caller already waiting.
            synchronized(getLock()){
                finished = true;
                getLock().notifyAll();
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        // The raw text only reaches onPostExecute; the listener reads the parsed array through
        // getResult.
        return json;
    }

    protected void notifyFinished(String json){
        super.onPostExecute(json);
        if(getListener() != null)getListener().onLoaded();
    }

    private String readUrl(URL url){
        String json = null;
        // readLine drops line breaks, so lines are joined without separators; JSON treats them as
        // whitespace, so parsing is unaffected.
        try(BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()))){
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            json = builder.toString();
        }catch(Exception e){
            e.printStackTrace();
            json=null;
        }
        return json;
    }

    /**
     * With block set, the calling thread waits until download has finished; blocking the UI thread
     * also delays onPostExecute, so onLoaded runs only after this returns.
     */
    public void loadUrl(URL url, LoadListener listener, boolean block){
        // The listener must be stored before execute so that onPostExecute finds it.
        setListener(listener);
        // An AsyncTask runs only once, so a second loadUrl on the same instance throws
        // IllegalStateException.
        execute(url);
        if(block) {
            try{
                // Waiting in a loop rechecks the flag after spurious wakeups.
                synchronized(getLock()){
                    while (!finished) getLock().wait();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses on the calling thread and calls the listener before returning; no task is started.
     */
    public void loadJson(String json, LoadListener listener){
        setListener(listener);
        try{
            setResult(new JSONArray(json));
        }catch(Exception e){
            e.printStackTrace();
            setResult(null);
        }
        if(getListener() != null)getListener().onLoaded();
    }

}

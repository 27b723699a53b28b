package org.cyletix.util.download;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class HttpClient4API {
	/**
     * This function gets a URL and detects its size without downloading the body data
     *
     * @param       url         Valid URL string.
     * @return      long        Size of the content
     *              -1          Error
     */
    public static long getContentLength(String url) {

        HttpClient httpClient = new DefaultHttpClient();
        HttpContext context = new BasicHttpContext();
        HttpGet httpGet = new HttpGet(url);
        long len = -1;
        try{
            HttpResponse response = httpClient.execute(httpGet,context);
            HttpEntity entity = response.getEntity();
            if(entity!=null){
            	len=entity.getContentLength();
            	httpGet.abort();//terminate the connection without reading the body
            } 
        } catch(Exception ex){
        	httpGet.abort();//terminate the connection
            ex.printStackTrace();
        }
        httpClient.getConnectionManager().shutdown();
        return len;
    }

    /**
     * True only when a response with an entity arrives. Any exception gives false.
     */
    public static boolean testConnection(String url){    	
    	HttpClient httpClient = new DefaultHttpClient();
        HttpContext context = new BasicHttpContext();
        HttpGet httpGet = new HttpGet(url);
        
        try{
            HttpResponse response = httpClient.execute(httpGet,context);
            HttpEntity entity = response.getEntity();
            if(entity!=null){
            	httpGet.abort();//terminate the connection without reading the body
            	httpClient.getConnectionManager().shutdown();
            	return true;
            }     
        } catch(Exception ex){
            httpGet.abort();//terminate the connection
        }
        httpClient.getConnectionManager().shutdown();
        return false;
    }

}

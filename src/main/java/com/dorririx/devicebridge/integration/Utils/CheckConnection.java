package com.dorririx.devicebridge.integration.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class CheckConnection {

    //This class checks the network connection as well as the connection to the server
    //Create instance of the class and call checkNetworkConnection(url) to check network connection
    //@param url - The Server Url
    //@return returns true only if the server answers with HTTP 200, false on any exception
    public boolean checkNetworkConnection(String remoteUrl){
        int resp = 0;
        URL url = null;
        try {
            url = new URL(remoteUrl);
        } catch (MalformedURLException e) {
            return false;
        }
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            return false;
        }

        try {
            resp =  urlConnection.getResponseCode();
        } catch (IOException e) {
            return false;
        } finally {
            urlConnection.disconnect();
        }

        return resp == HttpURLConnection.HTTP_OK;
    }

}

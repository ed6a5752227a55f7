/*
 * Response model that adds a single URL string to what it inherits from PRId.
 */
package com.calvanor.payrangesdk.models;

public class PRLightBoxResponse extends PRId{

    private String url;


    public String getUrl(){
        return this.url;
    }
}

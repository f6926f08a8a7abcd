/*
 * Keeps PhotolessonSlideModel objects in insertion order, and each addPhotolesson call wraps its
 * arguments in a new slide and appends it.
 */
package pl.telbelor.lang.models;

import java.util.ArrayList;

public class PhotolessonsModel {
    public ArrayList<PhotolessonSlideModel> slides = new ArrayList<PhotolessonSlideModel>();

    public void addPhotolesson(String slide, PhotolessonModel[] words){
        slides.add(new PhotolessonSlideModel(slide,words));
    }
    public int countSlides(){
        return slides.size();
    }
}

/*
 * Collects MemorySlideModel objects in insertion order in a public list that callers may also read
 * or change directly.
 */
package pl.telbelor.lang.models;

import java.util.ArrayList;

public class MemoryModel {
    public ArrayList<MemorySlideModel> slides = new ArrayList<MemorySlideModel>();

    public void addPhotolesson(String slide, String img, String word, String sound, PhotolessonModel[] photolessonModels){
        slides.add(new MemorySlideModel(slide,img,word,sound,photolessonModels));
    }
    public int countSlides(){
        return slides.size();
    }
}

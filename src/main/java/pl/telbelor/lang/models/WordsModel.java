/*
 * Keeps SlideModel objects in insertion order, and addSlide builds each with the word-and-sound
 * constructor, which leaves its slide field null.
 */
package pl.telbelor.lang.models;

import java.util.ArrayList;

public class WordsModel {
    public ArrayList<SlideModel> slides = new ArrayList<SlideModel>();

    public void addSlide(String word, String sound, WordModel[] words){
        slides.add(new SlideModel(word,sound,words));
    }

    public int countSlides(){
        return slides.size();
    }

}

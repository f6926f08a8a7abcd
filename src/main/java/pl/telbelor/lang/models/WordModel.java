/*
 * Holds text, pCorrect and sound strings for one entry, and SlideModel reads pW and pSound
 * directly.
 */
package pl.telbelor.lang.models;

public class WordModel {
    String pW;
    String pCorrect;
    String pSound;

    public WordModel(String w, String correct, String sound){
        pW = w;
        pCorrect = correct;
        pSound = sound;


    }

}

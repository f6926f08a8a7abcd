/*
 * Holds one entry as four strings, and PhotolessonSlideModel reads pW, pSrc and pSound directly
 * through package access.
 */
package pl.telbelor.lang.models;

public class PhotolessonModel {
    String pW;
    String pSrc;
    String pSound;
    String pPriority;



    public PhotolessonModel(String w, String src, String sound, String priority){
        pW = w;
        pSrc = src;
        pSound = sound;
        pPriority = priority;


    }

    public PhotolessonModel(String slide, PhotolessonModel[] words){
    }


}

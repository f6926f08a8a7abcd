/*
 * Pairs a slide string with an array of PhotolessonModel entries and returns an entry's text,
 * sound or source by index.
 */
package pl.telbelor.lang.models;

public class PhotolessonSlideModel {
    String slide2;
    PhotolessonModel[] words;
    public PhotolessonSlideModel(String slide, PhotolessonModel[] words){
        slide2 = slide;
        this.words = words;


    }

    /**
     * k is used unchecked, so any index outside the array throws ArrayIndexOutOfBoundsException.
     */
    public CharSequence getAnswer(int k) {
        return words[k].pW;
    }
    public String getSound(int k) {
        return words[k].pSound;
    }
    public String getSrc(int k) {
        return words[k].pSrc;
    }
}

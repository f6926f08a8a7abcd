/*
 * Holds one slide, with either a word and sound or a slide string, plus a WordModel array whose
 * entries' text and sound are read by index.
 */
package pl.telbelor.lang.models;

public class SlideModel {
    String word;
    String sound;
    WordModel[] words;
    String slide;

    public String getWord() {
        return word;
    }
    public void setWord(String value) {
        word = value;
    }
    public String getSound() {
        return sound;
    }
    public void setSound(String value) {
        sound = value;
    }
    public SlideModel(String word, String sound, WordModel[] words){
        this.word = word;
        this.sound = sound;
        this.words = words;

    }
    /**
     * This form leaves word and sound null.
     */
    public SlideModel(String slide,WordModel[] words){
        this.slide = slide;
        this.words = words;
    }

    /**
     * Returns empty text when k is past the end, but a negative k or a null array still throws.
     */
    public CharSequence getAnswer(int k) {
        CharSequence r ="";
        if (words.length>k) {
            r = words[k].pW;
        }
        return r;
    }
    /**
     * Unlike getAnswer, there is no bounds check here.
     */
    public String getSound(int k) {
        return words[k].pSound;

    }

}

package pl.telbelor.lang.models;

/**
 * One memory card: a word with its picture and sound. A card with onlysound set shows no picture.
 */
public class MemorySlideModel {
    String slide;
    String img;
    String word;
    String sound;
    PhotolessonModel[] words;
    public boolean onlysound = false;

    public MemorySlideModel(String slide, String img, String word, String sound, PhotolessonModel[] words) {
        this.slide = slide;
        this.img = img;
        this.word = word;
        this.sound = sound;
        this.words = words;
    }

    public String getWord() {
        return word;
    }
    public String getImage() {
        return img;
    }
    public String getSound() {
        return sound;
    }
}

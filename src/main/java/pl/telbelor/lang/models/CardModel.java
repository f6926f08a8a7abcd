/*
 * Holds one flashcard as eight strings set by the constructor and returned unchanged by getters.
 * There are no setters, but the fields are package-private, so classes in this package could still
 * change them.
 */
package pl.telbelor.lang.models;

/**
 * One flashcard: the word with its translation, sound, part of speech and picture, and one example
 * sentence with its sound and translation.
 */
public class CardModel {
    String word;
    String wordTranslation;
    String sound;
    String partOfSpeech;
    String example;
    String examplesound;
    String translation;
    String img;

    /**
     * All eight parameters are strings taken by position, so swapping two arguments still
     * compiles. translation is the example's translation and wordTranslation the word's.
     */
    public CardModel(String word, String wordTranslation, String sound, String partOfSpeech,
                     String example, String examplesound, String translation, String img) {
        this.word = word;
        this.wordTranslation = wordTranslation;
        this.sound = sound;
        this.partOfSpeech = partOfSpeech;
        this.example = example;
        this.examplesound = examplesound;
        this.translation = translation;
        this.img = img;
    }

    public String getWord() {
        return word;
    }
    public String getWordTranslation() {
        return wordTranslation;
    }
    public String getSound() {
        return sound;
    }
    public String getPartOfSpeech() {
        return partOfSpeech;
    }
    public String getExample() {
        return example;
    }
    public String getExamplesound() {
        return examplesound;
    }
    public String getTranslation() {
        return translation;
    }
    public String getImg() {
        return img;
    }
}

/*
 * Holds one lesson record as eight strings, with a getter and setter per field and a constructor
 * that fills them all. Nothing is parsed or checked: progress and mistakes stay as text, and nulls
 * are stored as given.
 */
package pl.telbelor.lang.models;

public class LessonModel {
    /**
     * The fields are package-private, so other classes in this package can read and change them
     * without the accessors.
     */
    String level;
    String unit;
    String lesson;
    String lessonid;
    String progress;
    String textLang1;
    String textLang2;
    String mistakes;

    public String getLevel() {
        return level;
    }
    public void setLevel(String value) {
        level = value;
    }
    public String getUnit() {
        return unit;
    }
    public void setUnit(String value) {
        unit = value;
    }
    public String getLesson() {
        return lesson;
    }
    public void setLesson(String value) {
        lesson = value;
    }
    public String getLessonid() {
        return lessonid;
    }
    public void setLessonid(String value) {
        lessonid = value;
    }
    public String getProgress() {
        return progress;
    }
    public void setProgress(String value) {
        progress = value;
    }
    public String getTextLang1() {
        return textLang1;
    }
    public void setTextLang1(String value) {
        textLang1 = value;
    }
    public String getTextLang2() {
        return textLang2;
    }
    public void setTextLang2(String value) {
        textLang2 = value;
    }
    public String getMistakes() {
        return mistakes;
    }
    public void setMistakes(String value) {
        mistakes = value;
    }




    /**
     * All eight parameters are strings taken by position, so swapping two arguments still compiles
     * and stores values in the wrong fields.
     */
    public LessonModel( String level, String unit, String lesson,
                        String lessonid, String progress, String textLang1, String textLang2, String mistakes
                       )
    {
        this.level = level;
        this.unit = unit;
        this.lesson = lesson;
        this.lessonid = lessonid;
        this.progress = progress;
        this.textLang1 = textLang1;
        this.textLang2 = textLang2;
        this.mistakes = mistakes;
    }
}

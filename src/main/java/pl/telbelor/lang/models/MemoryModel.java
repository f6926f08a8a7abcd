package pl.telbelor.lang.models;

import java.util.ArrayList;

public class MemoryModel {
    public ArrayList<MemorySlideModel> slides = new ArrayList<MemorySlideModel>();

    /**
     * Wraps the arguments in a new slide appended at the end, so slide order is call order.
     */
    public void addPhotolesson(String i, String p, String p1, String p2, PhotolessonModel[] photolessonModels){
        slides.add(new MemorySlideModel(i,p,p1,p2,photolessonModels));
    }
    public int countSlides(){
        return slides.size();
    }
}

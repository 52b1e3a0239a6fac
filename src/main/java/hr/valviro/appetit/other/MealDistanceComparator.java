/*
 * Orders meal list items by their cook's distance in metres, nearest first.
 */
package hr.valviro.appetit.other;

import hr.valviro.appetit.models.MealListItem;

import java.util.Comparator;

public class MealDistanceComparator implements Comparator<MealListItem> {

    @Override
    public int compare(MealListItem object1, MealListItem object2) {
        int returnVal = 0;

        // Returns -1, 1 or 0 rather than a difference. For example, 250 against 900 gives -1, so
        // the cook at 250 m sorts first.
        if(object1.getCook().getDistanceInMeters() < object2.getCook().getDistanceInMeters()){

            returnVal = -1;

        }else if(object1.getCook().getDistanceInMeters() > object2.getCook().getDistanceInMeters()){

            returnVal = 1;

        }else if(object1.getCook().getDistanceInMeters() == object2.getCook().getDistanceInMeters()){

            returnVal = 0;

        }

        return returnVal;
    }
}

/*
 * The eat-out meal list; setupAdapter only delegates, and the base class assigns TYPE_EAT_OUT.
 */
package hr.valviro.appetit.fragments;

import hr.valviro.appetit.models.MealListItem;

import java.util.List;

public class MainEatOutV2 extends MainBaseMealV2 {

    @Override
    public void setupAdapter(List<MealListItem> meals) {
        super.setupAdapter(meals);
    }
}

/*
 * The take-out meal list; the base class also refetches its meals on every resume.
 */
package hr.valviro.appetit.fragments;

import hr.valviro.appetit.models.MealListItem;

import java.util.List;

public class MainTakeOutV2 extends MainBaseMealV2  {

    @Override
    public void setupAdapter(List<MealListItem> meals) {
        super.setupAdapter(meals);
    }
}

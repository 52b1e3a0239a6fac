/*
 * Activity base whose onCreate adds popup mode: slide-from-bottom entry and slide-to-top exit on
 * back.
 */
package hr.valviro.appetit.activities;

import android.os.Bundle;

public class BasePopupActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setupPopupAnimation();
    }
}

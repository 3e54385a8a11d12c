/*
 * Common AppCompatActivity parent for the app's activities, adding no behaviour of its own.
 */
package com.lansalix.text.translate.Activity;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}

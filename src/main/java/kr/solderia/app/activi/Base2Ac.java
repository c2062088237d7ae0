/*
 * Common activity base for screens such as the block screen; it only calls the parent onCreate.
 */
package kr.solderia.app.activi;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class Base2Ac extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}

/*
 * Full-screen editor for a single number: the caller builds the launch intent with createIntent,
 * the user types the value or steps it by one with the buttons or horizontal swipes, and the Done
 * menu item returns the text as the "PickedNumber" extra with RESULT_OK. Every step goes through
 * adjustValue, which reads the current text, applies the delta and writes back only results that
 * are not negative. Pause and resume are reported to EffortApplication.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import in.dorsanex.effortaeoncredit.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class NumberPickerActivity extends ThemedActivity {
    private EditText numberEditText;
    private Button incrementButton;
    private Button decrementButton;

    private Toolbar toolbar;


    /**
     * Either extra may be null or empty; onCreate then leaves the field blank or uses "Pick a
     * Number" as the title.
     */
    public static Intent createIntent(Context context, String number, String fieldLabel) {
        Intent intent = new Intent(context, NumberPickerActivity.class);
        intent.putExtra("numberExtra", number);
        intent.putExtra("fieldLabelExtra", fieldLabel);
        return intent;
    }


    /**
     * Steps the field by delta, using its text as the source of truth: "2.5" with +1 becomes
     * "3.5", and unparsable text such as "1.2.3" is left unchanged. Empty text becomes "1" for +1
     * and "0" for -1, since number stays 0. Negative results are discarded, so "0.5" with -1 stays
     * "0.5".
     */
    private void adjustValue(double delta) {
        String numberExtra = numberEditText.getText().toString();
        double number = 0;

        // US symbols keep the decimal separator a dot on every device locale, matching what
        // Double.parseDouble reads. The pattern drops trailing zeros, so 3.0 shows as "3", and
        // keeps at most nine fraction digits, so 0.1 + 0.2 shows as "0.3".
        DecimalFormat valueFormat = new DecimalFormat("#.#########", DecimalFormatSymbols.getInstance(Locale.US));

        if (!TextUtils.isEmpty(numberExtra)) {
            try {
                number = number + Double.parseDouble(numberExtra);
            } catch (NumberFormatException e) {
                return;
            }
            number = number + delta;
        } else if (delta > 0) {
            number = number + delta;
        }

        if (number >= 0) {
            numberEditText.setText(valueFormat.format(number));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_number_picker);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        numberEditText = (EditText) findViewById(R.id.numberEditText);
        // Signed decimal input lets the user type a negative value even though the step controls
        // never write one.
        numberEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        // Right swipes count up and left swipes count down, the same as the two buttons.
        numberEditText.setOnTouchListener(new SwipeTouchListener(NumberPickerActivity.this) {
            @Override
            public void onSwipeRight() {
                adjustValue(1);
            }

            @Override
            public void onSwipeLeft() {
                adjustValue(-1);
            }
        });

        incrementButton = (Button) findViewById(R.id.incrementButton);
        decrementButton = (Button) findViewById(R.id.decrementButton);

        incrementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustValue(1);
            }
        });
        decrementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustValue(-1);
            }
        });

        // The caller's text is shown as given, without parsing.
        String number = getIntent().getStringExtra("numberExtra");
        if (!TextUtils.isEmpty(number)) {
            numberEditText.setText(number);
        }
        String fieldLabel = getIntent().getStringExtra("fieldLabelExtra");
        getSupportActionBar().setTitle(TextUtils.isEmpty(fieldLabel) ? "Pick a Number" : fieldLabel);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.number_picker, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.done) {
            Intent data = new Intent();
            // The raw field text is returned without checks, so it can be empty, negative or
            // unparsable.
            data.putExtra("PickedNumber", numberEditText.getText().toString());
            NumberPickerActivity.this.setResult(RESULT_OK, data);
            NumberPickerActivity.this.finish();
        }
        // The superclass still receives the item after Done has finished the activity.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // EffortApplication is told about each pause here and each resume below.
        EffortApplication.activityPaused(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EffortApplication.activityResumed();
    }
}

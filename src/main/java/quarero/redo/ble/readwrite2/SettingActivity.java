/*
 * Edits stored user settings. initData reads each value from SettingUtil into fields and shows it
 * on the widgets, and the radio groups, the date picker and two choice dialogs then change only
 * those fields. Save clears the "isFirstRun" flag in the "share" preferences, parses number and
 * height from their text boxes, writes every field back through SettingUtil and finishes with
 * RESULT_OK. Cancel finishes without writing a setting.
 */
package quarero.redo.ble.readwrite2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.Calendar;

import quarero.redo.ble.util.SettingUtil;

public class SettingActivity extends Activity implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener {
    private RadioGroup radioGroup1, radioGroup2;
    private RadioButton rbMan, rbWoman, rbL1, rbL2, rbL3;
    private EditText etNumber, etUnit, etHeight;
    private Button btnAge, btnType, btnAuto, btnCancel, btnSave;

    private SettingUtil settingUtil;
    /**
     * 1 when radio0 is checked, otherwise 0, as set by onCheckedChanged.
     */
    private int sex;
    private int number;
    private int unit;
    /**
     * Birth date text in year-month-day form with a one-based month and no zero padding, as
     * editAge builds it; an empty string means none is set.
     */
    private String age;
    private int height;
    /**
     * 0, 1 or 2 for radio3, radio4 and radio5.
     */
    private int level;
    /**
     * Type code 1, 2 or 3; in editType, row index plus one in arrayType gives the code.
     */
    private int type;
    private String[] arrayType = new String[]{"脂肪秤", "人体秤", "婴儿秤"};
    /**
     * Row picked in the open type dialog; it is copied into type only on confirm.
     */
    private int typeIndex;
    private boolean auto;
    private String[] arrayAuto = new String[]{"是", "否"};
    /**
     * Row 0 means true and row 1 means false.
     */
    private int autoIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);


        // initView must run first, because initData registers listeners on the views it finds and
        // writes to them.
        initView();
        initData();

    }

    void initView() {
        etNumber = (EditText) findViewById(R.id.etNumber);
        etUnit = (EditText) findViewById(R.id.etUnit);
        etHeight = (EditText) findViewById(R.id.etHeight);
        radioGroup1 = (RadioGroup) findViewById(R.id.radioGroup1);
        radioGroup2 = (RadioGroup) findViewById(R.id.radioGroup2);
        rbMan = (RadioButton) findViewById(R.id.radio0);
        rbWoman = (RadioButton) findViewById(R.id.radio1);
        rbL1 = (RadioButton) findViewById(R.id.radio3);
        rbL2 = (RadioButton) findViewById(R.id.radio4);
        rbL3 = (RadioButton) findViewById(R.id.radio5);

        btnAge = (Button) findViewById(R.id.btnAge);
        btnType = (Button) findViewById(R.id.btnType);
        btnAuto = (Button) findViewById(R.id.btnAuto);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnSave = (Button) findViewById(R.id.btnSave);
    }

    void initData() {
        // Listeners are registered before the buttons are checked below, so each setChecked call
        // also runs onCheckedChanged, which sets sex and level again from the checked button.
        radioGroup1.setOnCheckedChangeListener(this);
        radioGroup2.setOnCheckedChangeListener(this);
        btnAge.setOnClickListener(this);
        btnType.setOnClickListener(this);
        btnAuto.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnSave.setOnClickListener(this);

        settingUtil = new SettingUtil(this);

        number = settingUtil.getNumber();
        etNumber.setText(String.valueOf(number));
        //性别
        sex = settingUtil.getSex();
        // Any stored value other than 1 shows the second button as checked.
        if (sex == 1) {
            rbMan.setChecked(true);
            rbWoman.setChecked(false);
        } else {
            rbMan.setChecked(false);
            rbWoman.setChecked(true);
        }

        unit = settingUtil.getUnit();
        // Unit codes 1, 2 and 3 map to KG, LB and ST:LB; any other value keeps the KG default.
        String unitString = "KG";
        if (unit == 1) {
            unitString = "KG";
        } else if (unit == 2) {
            unitString = "LB";
        } else if (unit == 3) {
            unitString = "ST:LB";
        }
        etUnit.setText(unitString);
        age = settingUtil.getAgeString();
        btnAge.setText(age);

        height = settingUtil.getHeight();
        etHeight.setText(String.valueOf(height));
        //水平
        level = settingUtil.getLevel();
        // 2 checks radio5, 1 checks radio4, and 0 or any other value checks radio3.
        if (level == 2) {
            rbL1.setChecked(false);
            rbL2.setChecked(false);
            rbL3.setChecked(true);
        } else if (level == 1) {
            rbL1.setChecked(false);
            rbL3.setChecked(false);
            rbL2.setChecked(true);
        } else {
            rbL3.setChecked(false);
            rbL2.setChecked(false);
            rbL1.setChecked(true);
        }
        //设备类型
        type = settingUtil.getType();
        String tp = "脂肪秤";
        // 3 and 2 pick the last two labels; 1 or any other value shows the first label.
        if (type == 3) {
            tp = "婴儿秤";
        } else if (type == 2) {
            tp = "人体秤";
        } else {
            tp = "脂肪秤";
        }
        btnType.setText(tp);
        //是否自动
        auto = settingUtil.getAuto();
        btnAuto.setText(auto ? "是" : "否");

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAge:
                editAge();
                break;
            case R.id.btnType:
                editType();
                break;
            case R.id.btnAuto:
                editAuto();
                break;
            case R.id.btnCancel:
                finish();
                break;
            case R.id.btnSave: {
                // The flag is committed before number and height are parsed, so it is cleared even
                // when the save is refused below.
                SharedPreferences settings = getSharedPreferences("share", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("isFirstRun", false);
                editor.commit();
                // Empty or non-numeric text is refused before any SettingUtil setter runs, and the
                // screen stays open to correct it.
                try {
                    number = Integer.parseInt(etNumber.getText().toString().trim());
                    height = Integer.parseInt(etHeight.getText().toString().trim());
                } catch (NumberFormatException e) {
                    Toast.makeText(this, "请输入编号和身高", Toast.LENGTH_SHORT).show();
                    // The break leaves the switch without setResult or finish.
                    break;
                }
                // Sex, level, age, type and auto come from the fields that the listeners and
                // dialogs updated, not from the widgets, while number and height were just parsed
                // from text.
                settingUtil.setSex(sex);
                settingUtil.setLevel(level);
                settingUtil.setNumber(number);
                settingUtil.setAge(age);
                settingUtil.setHeight(height);
                settingUtil.setType(type);
                settingUtil.setAuto(auto);
                setResult(RESULT_OK);
                finish();
                break;
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (group.getId()) {
            case R.id.radioGroup1:
                // radio0 gives 1; any other checked id, including -1 when the group is cleared,
                // gives 0.
                if (checkedId == R.id.radio0) {
                    sex = 1;
                } else {
                    sex = 0;
                }
                break;
            case R.id.radioGroup2:
                // An id that matches none of the three buttons leaves level unchanged.
                if (checkedId == R.id.radio3) {
                    level = 0;
                } else if (checkedId == R.id.radio4) {
                    level = 1;
                } else if (checkedId == R.id.radio5) {
                    level = 2;
                }
                break;

        }
    }

    void editAge() {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        // DatePickerDialog uses a zero-based month, hence the minus one here and the plus one in
        // onDateSet. For age "1990-5-12" the picker opens on year 1990, month 4, day 12. With no
        // stored age it opens on today.
        if (!age.equals("")) {
            String[] strSplit = age.split("\\-");
            year = Integer.parseInt(strSplit[0]);
            month = Integer.parseInt(strSplit[1]) - 1;
            day = Integer.parseInt(strSplit[2]);
        }

        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        // Builds text such as "1990-5-12" with no padding; the change stays in age
                        // until Save.
                        age = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                        btnAge.setText(age);

                    }
                }, year, month, day);
        datePickerDialog.show();

    }

    /**
     * Type 1 preselects row 0, type 2 row 1, and any other value row 2; the tapped row becomes
     * type only when the dialog is confirmed.
     */
    void editType() {
        int sel = 0;
        if (type == 1) {
            sel = 0;
        } else if (type == 2) {
            sel = 1;
        } else {
            sel = 2;
        }
        // Reset on every opening, so taps in a cancelled dialog do not carry over.
        typeIndex = sel;
        Dialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("设备类型")
                .setSingleChoiceItems(arrayType, sel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // typeIndex starts at the preselected row and follows each tap.
                                // Confirm reads whatever value it holds at that point.
                                typeIndex = which;
                            }
                        })

                .setPositiveButton("确认",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Row index plus one becomes the type code, so tapping row 1 gives
                                // type 2.
                                if (typeIndex == 0) {
                                    type = 1;
                                } else if (typeIndex == 1) {
                                    type = 2;
                                } else if (typeIndex == 2) {
                                    type = 3;
                                }
                                String tp = "脂肪秤";
                                if (type == 3) {
                                    tp = "婴儿秤";
                                } else if (type == 2) {
                                    tp = "人体秤";
                                } else {
                                    tp = "脂肪秤";
                                }
                                btnType.setText(tp);
                            }
                        })
                .setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            // Cancel only dismisses the dialog; type and the button label stay as
                            // they were.
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        }).create();
        alertDialog.show();
    }

    void editAuto() {
        int sel = 0;
        // true preselects row 0 and false row 1.
        if (auto) {
            sel = 0;
        } else {
            sel = 1;
        }

        autoIndex = sel;
        Dialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("是否自动")
                .setSingleChoiceItems(arrayAuto, sel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // autoIndex starts at the preselected row and follows each tap.
                                // Confirm reads whatever value it holds at that point.
                                autoIndex = which;
                            }
                        })

                .setPositiveButton("确认",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Row 0 sets auto to true and row 1 to false; the label is then
                                // refreshed from the result.
                                if (autoIndex == 0) {
                                    auto = true;
                                } else if (autoIndex == 1) {
                                    auto = false;
                                }
                                btnAuto.setText(auto ? "是" : "否");
                            }
                        })
                .setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            // Cancel dismisses the dialog without touching auto.
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        }).create();
        alertDialog.show();
    }

}

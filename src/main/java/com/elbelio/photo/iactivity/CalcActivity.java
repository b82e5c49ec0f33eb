/*
 * Runs a four-function calculator that also works as a lock screen. Digits, the point and
 * operators build the expression string, and '=' either unlocks or calculates. When the expression
 * is all digits, equal first hashes it and compares it with the stored real and fake password
 * hashes. A match switches to that user's database and opens the main tab. Otherwise trailing
 * operators are dropped, the expression is evaluated with multiply and divide before add and
 * subtract, and the formatted result is added to the history list. showingResult makes the next
 * key either start a new expression or, for an operator, continue from lastResult.
 */
package com.elbelio.photo.iactivity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elbelio.photo.R;
import com.elbelio.photo.adapter.HistoryAdapter;
import com.elbelio.photo.iapplication.AppConstants;
import com.elbelio.photo.idata.RecordInfo;
import com.elbelio.photo.iservice.UploadService;
import com.elbelio.photo.iutil.HashUtil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;
import org.litepal.LitePalDB;

/**
 * 计算器伪装界面：正常计算，输入密码后按“=”解锁
 */
public class CalcActivity extends BaseActivityForPrivacy implements View.OnClickListener {

    private static final char ADD = '+';
    /**
     * A separate character from ASCII '-', used for both a leading sign and subtraction. evaluate
     * turns it into '-' before parsing.
     */
    private static final char SUB = '−';
    private static final char MUL = '×';
    private static final char DIV = '÷';

    /**
     * Each id here gets this activity as its click listener, so onClick needs a case for each one.
     */
    private static final int[] BUTTON_IDS = new int[]{
            R.id.btn_calc_0, R.id.btn_calc_1, R.id.btn_calc_2, R.id.btn_calc_3, R.id.btn_calc_4,
            R.id.btn_calc_5, R.id.btn_calc_6, R.id.btn_calc_7, R.id.btn_calc_8, R.id.btn_calc_9,
            R.id.btn_calc_point, R.id.btn_calc_add, R.id.btn_calc_sub, R.id.btn_calc_mul,
            R.id.btn_calc_div, R.id.btn_calc_equal, R.id.btn_calc_clear, R.id.btn_calc_del};

    private TextView inputText;
    private ListView historyList;
    private HistoryAdapter historyAdapter;

    /**
     * The text shown while typing. After '=' it holds the evaluated expression with trailing
     * operators removed.
     */
    private String expression = "";
    private String lastResult = "";// 上次“=”的结果，可接着运算
    /**
     * True from '=' until the next key. While it is set, the display shows the result, not
     * expression.
     */
    private boolean showingResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calc);

        inputText = (TextView) findViewById(R.id.tv_calc_input);
        historyList = (ListView) findViewById(R.id.lv_history);
        // History starts empty each time the screen is created and is kept only in memory.
        historyAdapter = new HistoryAdapter(mContext, new ArrayList<RecordInfo>());
        historyList.setAdapter(historyAdapter);
        for (int id : BUTTON_IDS) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void forPrivacy() {
        // 本身就是锁屏界面
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_calc_0: inputDigit('0'); break;
            case R.id.btn_calc_1: inputDigit('1'); break;
            case R.id.btn_calc_2: inputDigit('2'); break;
            case R.id.btn_calc_3: inputDigit('3'); break;
            case R.id.btn_calc_4: inputDigit('4'); break;
            case R.id.btn_calc_5: inputDigit('5'); break;
            case R.id.btn_calc_6: inputDigit('6'); break;
            case R.id.btn_calc_7: inputDigit('7'); break;
            case R.id.btn_calc_8: inputDigit('8'); break;
            case R.id.btn_calc_9: inputDigit('9'); break;
            case R.id.btn_calc_point: inputPoint(); break;
            case R.id.btn_calc_add: inputOperator(ADD); break;
            case R.id.btn_calc_sub: inputOperator(SUB); break;
            case R.id.btn_calc_mul: inputOperator(MUL); break;
            case R.id.btn_calc_div: inputOperator(DIV); break;
            // Returns instead of breaking because equal sets the display text itself. The shared
            // setText below would replace the result with expression.
            case R.id.btn_calc_equal: equal(); return;
            case R.id.btn_calc_clear: expression = ""; showingResult = false; break;
            case R.id.btn_calc_del:
                // Delete right after a result clears everything instead of trimming the evaluated
                // expression.
                if (showingResult) {
                    expression = "";
                    showingResult = false;
                } else if (expression.length() > 0) {
                    expression = expression.substring(0, expression.length() - 1);
                }
                break;
        }
        inputText.setText(expression);
    }

    private void inputDigit(char digit) {
        if (showingResult) {
            // 结果之后输入数字，开始新的算式
            expression = "";
            showingResult = false;
        }
        expression += digit;
    }

    private void inputPoint() {
        if (showingResult) {
            expression = "";
            showingResult = false;
        }
        String number = currentNumber();
        if (number.contains(".")) {
            return;
        }
        // A point with no digits yet becomes '0.'. For example, '5+' followed by a point gives
        // '5+0.'. A second point in the same number is ignored.
        expression += number.length() == 0 ? "0." : ".";
    }

    private void inputOperator(char op) {
        if (showingResult) {
            showingResult = false;
            // 接着上次的结果运算；出错的结果不能接着算
            expression = isNumber(lastResult) ? lastResult.replaceFirst("^-", "" + SUB) : "";
        }
        if (expression.length() == 0) {
            // 开头只允许负号
            if (op == SUB) {
                expression += op;
            }
            return;
        }
        char last = expression.charAt(expression.length() - 1);
        // A trailing operator is replaced by the new one: '5+' followed by × gives '5×'. A lone
        // leading minus is kept and the new operator is dropped.
        if (isOperator(last)) {
            if (expression.length() == 1) {
                return;// 只有一个负号
            }
            expression = expression.substring(0, expression.length() - 1);
        }
        expression += op;
    }

    /** 当前正在输入的数 */
    private String currentNumber() {
        // Scans back to the last operator. '12+3.4' returns '3.4', and '12+' returns an empty
        // string.
        int i = expression.length();
        while (i > 0 && !isOperator(expression.charAt(i - 1))) {
            i--;
        }
        return expression.substring(i);
    }

    private void equal() {
        if (showingResult) {
            return;
        }
        // 纯数字时先当作密码校验
        if (expression.matches("[0-9]+") && unlock(expression)) {
            return;
        }

        String expr = expression;
        // Trailing operators are dropped, so '7×' evaluates as 7. A lone minus leaves nothing, and
        // equal returns without changing anything.
        while (expr.length() > 0 && isOperator(expr.charAt(expr.length() - 1))) {
            expr = expr.substring(0, expr.length() - 1);
        }
        if (expr.length() == 0) {
            return;
        }

        String result = formatResult(evaluate(expr));
        RecordInfo record = new RecordInfo(mContext, expr, result);
        // Appending at getCount() adds the record at the end, and the list then scrolls to that
        // last row.
        historyAdapter.addItem(historyAdapter.getCount(), record);
        historyList.setSelection(historyAdapter.getCount() - 1);

        lastResult = result;
        // The trimmed expression replaces what was typed, so delete and the next operator see what
        // was actually evaluated.
        expression = expr;
        showingResult = true;
        inputText.setText(record.getCalcResult() + record.getCalcResultSuffix());
    }

    /**
     * 与密码键盘（双码模式）相同的解锁：真实密码或诱骗密码对应的本地用户
     */
    private boolean unlock(String input) {
        // The input is hashed twice before comparison, so the stored values must hold that double
        // hash. A matching slot with no stored user id returns false, and the input is then
        // calculated as a number.
        String hash = HashUtil.hash(HashUtil.hash(input));
        String savedPassword = mPreferences.getString(AppConstants.KEY_PASSWORD, "");
        String savedFakePassword = mPreferences.getString(AppConstants.KEY_FAKE_PASSWORD, "");
        String userId = "";
        if (hash.equals(savedPassword)) {
            userId = mPreferences.getString(AppConstants.KEY_REAL_USER_ID, "");
        } else if (hash.equals(savedFakePassword)) {
            userId = mPreferences.getString(AppConstants.KEY_FAKE_USER_ID, "");
        }
        if (TextUtils.isEmpty(userId)) {
            return false;
        }

        // A different user gets their id written and a fresh main tab with CLEAR_TOP, and the
        // upload service is started. For the same user, the main tab is reopened only when no
        // instance exists. In both cases the database switches to safe_db followed by the user id
        // before any screen opens.
        boolean sameUser = mUserId.equals(userId);
        if (!sameUser) {
            mPreferences.edit().putString(AppConstants.KEY_USER_ID, userId).commit();
        }
        LitePal.use(LitePalDB.fromDefault("safe_db" + userId));

        if (!sameUser) {
            Intent intent = new Intent(mContext, MainTabActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            Intent intentUpload = new Intent(mContext, UploadService.class);
            intentUpload.putExtra("intent_load_pause", 2);
            startService(intentUpload);
        } else if (MainTabActivity.getInstance() == null) {
            startActivity(new Intent(mContext, MainTabActivity.class));
        }
        // Finishing removes the calculator, so leaving the main tab does not land back on it.
        finish();
        return true;
    }

    /**
     * 先乘除后加减
     */
    private static double evaluate(String expr) {
        // Splits expr into numbers and operators. It then folds × and ÷ into the current term,
        // collects the terms separated by + and −, and adds them up left to right. For '2+3×4−6÷2'
        // the numbers are 2, 3, 4, 6, 2, the terms are 2, 12, 3 with + and −, and the result is
        // 11. expr must not be empty or end with an operator, and no two operators may sit next to
        // each other.
        List<Double> numbers = new ArrayList<>();
        List<Character> ops = new ArrayList<>();
        StringBuilder number = new StringBuilder();
        for (int i = 0; i < expr.length(); i++) {
            char c = expr.charAt(i);
            // SUB at index 0 is a sign, not an operator, so it becomes part of the first number.
            if (isOperator(c) && !(c == SUB && i == 0)) {
                numbers.add(Double.parseDouble(number.toString()));
                ops.add(c);
                number.setLength(0);
            } else {
                number.append(c == SUB ? '-' : c);
            }
        }
        numbers.add(Double.parseDouble(number.toString()));

        // 乘除
        List<Double> terms = new ArrayList<>();
        List<Character> addOps = new ArrayList<>();
        double current = numbers.get(0);
        for (int i = 0; i < ops.size(); i++) {
            char op = ops.get(i);
            double next = numbers.get(i + 1);
            if (op == MUL) {
                current = current * next;
            } else if (op == DIV) {
                current = current / next;
            } else {
                terms.add(current);
                addOps.add(op);
                current = next;
            }
        }
        terms.add(current);

        // 加减
        double result = terms.get(0);
        for (int i = 0; i < addOps.size(); i++) {
            if (addOps.get(i) == ADD) {
                result += terms.get(i + 1);
            } else {
                result -= terms.get(i + 1);
            }
        }
        return result;
    }

    /**
     * 去掉浮点误差（保留15位有效数字）和多余的“.0”；除以0得到 Infinity/NaN
     */
    private static String formatResult(double value) {
        if (!Double.isInfinite(value) && !Double.isNaN(value)) {
            value = new BigDecimal(value).round(new MathContext(15)).doubleValue();
            // -0.0 equals 0 under ==, so this assignment stores positive zero and the display
            // shows 0, not -0.
            if (value == 0) {
                value = 0;// -0.0
            }
        }
        String result = Double.toString(value);
        if (result.endsWith(".0")) {
            result = result.substring(0, result.length() - 2);
        }
        result = result.replace(".0E", "E");// 3.0E12 -> 3E12
        return result;
    }

    private static boolean isOperator(char c) {
        return c == ADD || c == SUB || c == MUL || c == DIV;
    }

    /**
     * Rejects empty, unparseable, infinite and NaN values, so an Infinity or NaN result cannot
     * start a new expression.
     */
    private static boolean isNumber(String s) {
        if (TextUtils.isEmpty(s)) {
            return false;
        }
        try {
            double d = Double.parseDouble(s);
            return !Double.isInfinite(d) && !Double.isNaN(d);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the home screen instead of finishing this screen. Repeated events from a held
        // key go to super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // 回到桌面
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(homeIntent);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

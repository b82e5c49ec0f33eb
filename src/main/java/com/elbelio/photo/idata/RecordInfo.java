/*
 * Holds one calculation history entry, which is either a remark or a calculation. The constructor
 * used sets IsRemark and fills the fields of the other kind with empty strings, so those unused
 * fields read as empty rather than null. Calculation entries split the raw result into display
 * text and a suffix through DialogUtils.
 */
package com.elbelio.photo.idata;

import android.content.Context;

import com.elbelio.photo.iutil.DialogUtils;

/**
 * 计算历史记录
 */

public class RecordInfo {
    private int IsRemark; // 0：计算记录  1：备注
    private String Remark, CalcProcess, CalcResult, CalcResultSuffix;

    public RecordInfo() {
        super();
    }

    public RecordInfo(String remark) {
        super();
        this.IsRemark = 1;
        this.Remark = remark;

        this.CalcResult = "";
        this.CalcProcess = "";
        this.CalcResultSuffix = "";
    }

    /**
     * The same raw result string goes to DialogUtils twice, once for the text and once for the
     * suffix, and the Context is used only for those two calls.
     */
    public RecordInfo(Context context, String calcProcess, String calcResult) {
        super();
        this.IsRemark = 0;
        this.Remark = "";

        this.CalcProcess = calcProcess;
        this.CalcResult = DialogUtils.getResultText(context, calcResult);
        this.CalcResultSuffix = DialogUtils.getResultSuffix(context, calcResult);
    }

    public int getIsRemark() {
        return IsRemark;
    }

    public void setIsRemark(int isRemark) {
        IsRemark = isRemark;
    }

    public String getRemark() {
        return Remark;
    }

    public void setRemark(String remark) {
        Remark = remark;
    }

    public String getCalcProcess() {
        return CalcProcess;
    }

    public void setCalcProcess(String calcProcess) {
        CalcProcess = calcProcess;
    }

    public String getCalcResult() {
        return CalcResult;
    }

    public void setCalcResult(String calcResult) {
        CalcResult = calcResult;
    }

    public String getCalcResultSuffix() {
        return CalcResultSuffix;
    }

    public void setCalcResultSuffix(String calcResultSuffix) {
        CalcResultSuffix = calcResultSuffix;
    }


}

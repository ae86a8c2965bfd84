/*
 * Turns a free-text fault type into a short verdict label plus a manual-recheck flag, and
 * normalises sample labels. Both functions trim the input first and treat blank, unknown and the
 * 声学初筛 prefix the same way.
 */
package com.galrovik.analysis.ui.common

/**
 * 结论短文案
 *
 * 规则：
 * - 有具体故障类型 → 「建议人工复检」
 * - normal → 「未见异常」
 * - 空、unknown 或以「声学初筛」开头 → 「声学初筛完成」
 */
object ConclusionText {

    const val DISCLAIMER = "声学初筛 · 仅供参考 · 确诊仍需振动分析或拆检"

    fun of(faultType: String?): Pair<String, Boolean> {
        val ft = faultType?.trim().orEmpty()
        val isNormal = ft.equals("normal", ignoreCase = true)
        // The label is chosen from this flag first. For example, " Normal " trims to "normal", so
        // the flag is false and the label becomes 未见异常.
        val stillChecked = ft.isNotEmpty() &&
            !isNormal &&
            !ft.equals("unknown", ignoreCase = true) &&
            !ft.startsWith("声学初筛")
        val label = when {
            stillChecked -> "建议人工复检"
            isNormal -> "未见异常"
            else -> "声学初筛完成"
        }
        return label to stillChecked
    }

    /**
     * 样本标注文案：空、unknown 或以「声学初筛」开头时返回 "unlabeled"，否则返回去空白后的原值。
     */
    fun sampleLabel(raw: String?): String {
        val t = raw?.trim().orEmpty()
        if (t.isEmpty()) return "unlabeled"
        if (t.equals("unknown", ignoreCase = true)) return "unlabeled"
        if (t.startsWith("声学初筛")) return "unlabeled"
        return t
    }
}

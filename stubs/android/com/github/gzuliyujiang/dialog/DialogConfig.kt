// Stand-in for the gzuliyujiang dialog library's global style settings, read by OptionPicker.
package com.github.gzuliyujiang.dialog

enum class DialogStyle { Default, One, Two, Three }

class DialogColor {
    var titleTextColor = 0
        private set
    var okTextColor = 0
        private set
    var cancelTextColor = 0
        private set

    fun titleTextColor(color: Int) = apply { titleTextColor = color }

    fun okTextColor(color: Int) = apply { okTextColor = color }

    fun cancelTextColor(color: Int) = apply { cancelTextColor = color }
}

object DialogConfig {
    var dialogStyle = DialogStyle.Default
        private set
    var dialogColor = DialogColor()
        private set

    @JvmStatic
    fun setDialogStyle(style: DialogStyle) {
        dialogStyle = style
    }

    @JvmStatic
    fun setDialogColor(color: DialogColor) {
        dialogColor = color
    }
}

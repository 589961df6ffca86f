package io.github.belrotra.smart.common;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.Assert;

/**
 * 控制字生成器
 *
 */
public class ControlWordBuilder {

    //默认的基础的控制字
    public static final String DEFAULT = "N0000000000000000000";

    /**
     * Ten-character default control word, "N" followed by nine zeros.
     */
    public static final String DEFAULT_10 = "N000000000";

    private static final String HOLDER = "N00000000000000000000000000000000000000000000000000000000000000";
    //控制字
    private String controlWord;
    // 控制字长度
    private final int len;

    //通过设置控制字的长度来构造ControlWordBuilder
    private ControlWordBuilder(int len) {
        // Lengths are limited to one below the template length; the template starts with 'N', so
        // new words start with 'N' followed by zeros.
        Assert.isTrue(len < HOLDER.length(), "length too long");
        this.controlWord = HOLDER.substring(0, len);
        this.len = len;
    }

    //用传入的 controlWord来构造ControlWordBuilder
    private ControlWordBuilder(String controlWord) {
        Assert.hasLength(controlWord, "Invalid controlword");
        this.controlWord = controlWord;
        this.len = controlWord.length();
    }

    /**
     * 初始化一个 Builder 相当于new
     *
     * @return
     */
    public static ControlWordBuilder builder() {
        return new ControlWordBuilder(20);
    }

    /**
     * 设置控制字长度初始化一个控制字相当于
     *
     * @param len
     * @return
     */
    public static ControlWordBuilder builder(int len) {
        return new ControlWordBuilder(len);
    }

    /**
     * 通过传入一个 控制字来初始化一个 ControlWordBuilder相当于new
     *
     * @param controlWord
     * @return
     */
    public static ControlWordBuilder builder(String controlWord) {
        return new ControlWordBuilder(controlWord);
    }

    /**
     * 判断控制字位数是否有效
     *
     * @param index
     * @return
     */
    private boolean positionIsValid(int index) {
        // Positions are 1-based: 1 to len inclusive.
        return index > 0 && index <= len;
    }

    /**
     * 设置控制字的某一位 char类型
     *
     * @param position 某一位
     * @param value    值
     * @return
     */
    public ControlWordBuilder set(int position, char value) {
        // A position past the end pads the word with '0' up to that length first, e.g. "N00"
        // set(5,'L') gives "N000L". Padding does not update len, so later calls keep re-checking
        // against the original length. Position 0 or below still throws.
        if(!positionIsValid(position))
            this.controlWord = addZeroForNum(this.controlWord, position);
        char[] temp = this.controlWord.toCharArray();
        temp[position - 1] = value;
        this.controlWord = String.valueOf(temp);
        return this;
    }

    /**
     * 设置控制字的某一位 String类型值
     *
     * @param position 某一位
     * @param value    值
     * @return
     */
    public ControlWordBuilder set(int position, String value) {
        if(!positionIsValid(position))
            this.controlWord = addZeroForNum(this.controlWord, position);
        char[] temp = this.controlWord.toCharArray();
        // A blank value is stored as '0'; only the first character of the value is used.
        if (StringUtils.isBlank(value)) value = "0";
        temp[position - 1] = value.charAt(0);
        this.controlWord = String.valueOf(temp);
        return this;
    }

    /**
     * 返回控制字的某一位 String类型
     *
     * @param position 获取第几位
     */
    public String get(int position) {
        // A read beyond the end also pads the stored word, so get can change what build returns.
        if(!positionIsValid(position))
            this.controlWord = addZeroForNum(this.controlWord, position);
        return String.valueOf(this.controlWord.charAt(position - 1));
    }

    /**
     * <p>Pads a String with '0' characters to the right.</p>
     * 拓展controlWord
     *
     * @param str       the String to pad out, may be null
     * @param strLength the size to pad to
     * @return right padded String or original String if no padding is necessary,
     * <code>null</code> if null String input
     */
    private String addZeroForNum(String str, int strLength) {
        return StringUtils.rightPad(str, strLength, '0');
    }

    /**
     * 返回想要的控制字
     *
     * @return
     */
    public String build() {
        return this.controlWord;
    }

    /**
     * Pads "ss" to seven characters and sets the last one: prints "ss0000L".
     */
    public static void main(String[] args) {
        ControlWordBuilder controlWordBuilder =  new ControlWordBuilder("ss");
        controlWordBuilder.set(7,'L');
        System.out.println(controlWordBuilder.build());

    }

}

/*
 * Maps each bit of an int meta state to a readable name through a fixed 32-entry array.
 */
package app.model;

/**
 * Names of the KeyEvent meta state bits, indexed by bit position. Bits without a meta constant
 * carry a placeholder name, so every bit of the int state has an entry.
 */
public final class MetaKeyResolver {
    /**
     * Index i names the bit 1 << i. For example, META_CTRL_ON is 0x1000, which is 1 << 12, so it
     * sits at index 12. The last entry covers the sign bit 0x80000000. A name is therefore found
     * from a bit's position, and the array length matches the 32 bits of the state, so any
     * position from 0 to 31 is in range.
     */
    public static final String[] META_NAMES = new String[] {
        "META_SHIFT_ON",          // 0x1
        "META_ALT_ON",            // 0x2
        "META_SYM_ON",            // 0x4
        "META_FUNCTION_ON",       // 0x8
        "META_ALT_LEFT_ON",       // 0x10
        "META_ALT_RIGHT_ON",      // 0x20
        "META_SHIFT_LEFT_ON",     // 0x40
        "META_SHIFT_RIGHT_ON",    // 0x80
        "META_CAP_LOCKED",        // 0x100
        "META_ALT_LOCKED",        // 0x200
        "META_SYM_LOCKED",        // 0x400
        "0x00000800",
        "META_CTRL_ON",           // 0x1000
        "META_CTRL_LEFT_ON",      // 0x2000
        "META_CTRL_RIGHT_ON",     // 0x4000
        "0x00008000",
        "META_META_ON",           // 0x10000
        "META_META_LEFT_ON",      // 0x20000
        "META_META_RIGHT_ON",     // 0x40000
        "0x00080000",
        "META_CAPS_LOCK_ON",      // 0x100000
        "META_NUM_LOCK_ON",       // 0x200000
        "META_SCROLL_LOCK_ON",    // 0x400000
        "0x00800000",
        "0x01000000",
        "0x02000000",
        "0x04000000",
        "0x08000000",
        "0x10000000",
        "0x20000000",
        "0x40000000",
        "0x80000000"
    };
}

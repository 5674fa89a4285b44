/*
 * Describes a compiler and target environment as an attribute set with compiler options, plus a
 * name, a validity check, a time stamp and a pair of String-to-String transforms. Most of the
 * interface is two numeric ID tables, one for target adapters and one for compiler adapters. Both
 * tables start at 1, so the same number appears in each. A stored value can only be read correctly
 * once it is known which table it belongs to.
 */
package com.obbebex.tessy.model.common.api;

import com.obbebex.tessy.model.attributes.AttributeSet;

/**
 * Fields declared in an interface are implicitly public, static and final, so every implementor
 * and caller shares these values. The explicit modifiers on the constants add nothing.
 */
public interface Environment extends AttributeSet, CompilerOptions {

    public String getEnvironmentName();

    /**
     * Being an interface field, this is one shared constant string, not state held by each
     * environment.
     */
    public String ENVIRONMENT_NOT_AVAILABLE = "(Environment not available)"; //$NON-NLS-1$

    public boolean isValid();

    // special target adapter
    public final static long TARGET_ID_GNU          = 1;
    /**
     * Target IDs run upward in listing order from 1 to 43 and are distinct, with one gap: no
     * constant in this group has the value 25.
     */
    public final static long TARGET_ID_HITOP        = 2;
    public final static long TARGET_ID_TRACE32      = 3;
    public final static long TARGET_ID_SSTEP        = 4;
    public final static long TARGET_ID_WINIDEA      = 5;
    public final static long TARGET_ID_FASTVIEW     = 6;
    public final static long TARGET_ID_UDE          = 7;
    public final static long TARGET_ID_GVD          = 8;
    public final static long TARGET_ID_STVD7_EMU    = 9;
    public final static long TARGET_ID_STVD7_SIM    = 10;
    public final static long TARGET_ID_SOFTUNE      = 11;
    public final static long TARGET_ID_MPD30        = 12;
    public final static long TARGET_ID_CROSSVIEW    = 13;
    public final static long TARGET_ID_MULTI        = 14;
    public final static long TARGET_ID_CSPY         = 15;
    public final static long TARGET_ID_UVISION      = 16;
    public final static long TARGET_ID_GDB          = 17;
    public final static long TARGET_ID_SM78K0S      = 18;
    public final static long TARGET_ID_TICCS2       = 19;
    public final static long TARGET_ID_SMV850       = 20;
    public final static long TARGET_ID_ADVISUALDSP  = 21;
    public final static long TARGET_ID_SOFTUNE6     = 22;
    public final static long TARGET_ID_PHYTON       = 23;
    public final static long TARGET_ID_FLEX         = 24;
    /**
     * The step from 24 to 26 is where the unused value 25 lies, so a new target ID cannot be
     * chosen by simply taking the next number after the previous line.
     */
    public final static long TARGET_ID_MPLAB        = 26;
    public final static long TARGET_ID_CODEWARRIOR  = 27;
    public final static long TARGET_ID_CODEWARRIOR56    = 28;
    public final static long TARGET_ID_HEW              = 29;
    public final static long TARGET_ID_TICCS3           = 30;
    public final static long TARGET_ID_WORKBENCH        = 31;
    public final static long TARGET_ID_ZAP              = 32;
    public final static long TARGET_ID_TICCS4           = 33;
    public final static long TARGET_ID_NIOS2            = 34;
    public final static long TARGET_ID_TASKING_VX       = 35;
    public final static long TARGET_ID_HAWK             = 36;
    public final static long TARGET_ID_ECLIPSE_CDT      = 37;
    public final static long TARGET_ID_CODEWARRIOR10    = 38;
    public final static long TARGET_ID_ISYSTEM_TEST     = 39;
    public final static long TARGET_ID_MELEXIS          = 40;
    public final static long TARGET_ID_MPLAB_X          = 41;
    public final static long TARGET_ID_AD_CROSSCORE     = 42;
    public final static long TARGET_ID_LABWINDOWSCVI    = 43;

    // special compiler adapter
    public final static long COMPILER_ID_GCC                = 1;
    /**
     * Compiler IDs are not listed in numeric order. Values 64 to 70 and 72 to 75 sit among the
     * lower numbers, so finding an unused value means scanning the whole list. No compiler
     * constant has the value 71, and the highest is 75.
     */
    public final static long COMPILER_ID_BSO                = 2;
    public final static long COMPILER_ID_TAS_TRI            = 3;
    public final static long COMPILER_ID_TAS_TRIVX          = 4;
    public final static long COMPILER_ID_TAS_C166VX         = 5;
    /**
     * The value 64 sits between 5 and 6 in the listing, so listing position says nothing about the
     * number.
     */
    public final static long COMPILER_ID_TAS_XC8XX          = 64;
    public final static long COMPILER_ID_CR16               = 6;
    public final static long COMPILER_ID_DIAB               = 7;
    public final static long COMPILER_ID_COSMIC_HC08        = 8;
    public final static long COMPILER_ID_COSMIC_HC12        = 9;
    public final static long COMPILER_ID_COSMIC_ST7         = 10;
    public final static long COMPILER_ID_HIWARE_HC08        = 11;
    public final static long COMPILER_ID_HIWARE_HC12        = 12;
    public final static long COMPILER_ID_HIWARE_HC12_V45    = 13;
    public final static long COMPILER_ID_HIWARE_ST7         = 14;
    /**
     * The value 65 likewise sits between 14 and 15.
     */
    public final static long COMPILER_ID_COLDFIRE           = 65;
    public final static long COMPILER_ID_MW_DSP568E         = 15;
    public final static long COMPILER_ID_MW_MPC55XX         = 16;
    public final static long COMPILER_ID_KEIL_ARM           = 17;
    public final static long COMPILER_ID_KEIL_C166          = 18;
    public final static long COMPILER_ID_KEIL_XC167         = 19;
    public final static long COMPILER_ID_KEIL_C51           = 20;
    public final static long COMPILER_ID_ADS_ARM            = 21;
    public final static long COMPILER_ID_FFMC16             = 22;
    public final static long COMPILER_ID_FFMC32             = 23;
    public final static long COMPILER_ID_MICROT_68K         = 24;
    public final static long COMPILER_ID_IAR_M16C           = 25;
    public final static long COMPILER_ID_IAR_M32C           = 26;
    public final static long COMPILER_ID_IAR_R32C           = 27;
    public final static long COMPILER_ID_IAR_V850           = 28;
    public final static long COMPILER_ID_IAR_HC12           = 29;
    public final static long COMPILER_ID_IAR_78000          = 30;
    public final static long COMPILER_ID_IAR_ARM            = 31;
    public final static long COMPILER_ID_IAR_AVR            = 32;
    public final static long COMPILER_ID_IAR_AVR32          = 33;
    public final static long COMPILER_ID_IAR_MSP430         = 34;
    public final static long COMPILER_ID_IAR_H8S            = 35;
    public final static long COMPILER_ID_IAR_PIC18          = 36;
    public final static long COMPILER_ID_IAR_DSPIC          = 37;
    public final static long COMPILER_ID_IAR_M16CV3         = 38;
    public final static long COMPILER_ID_IAR_78KV4          = 39;
    public final static long COMPILER_ID_IAR_STM8           = 40;
    /**
     * The values 66 and 67 are placed between 40 and 41.
     */
    public final static long COMPILER_ID_IAR_8051           = 66;
    public final static long COMPILER_ID_IAR_RL78           = 67;
    public final static long COMPILER_ID_GHS_V850           = 41;
    public final static long COMPILER_ID_GHS_ARM            = 42;
    public final static long COMPILER_ID_GHS_MPC            = 43;
    public final static long COMPILER_ID_GNU_TRI            = 44;
    public final static long COMPILER_ID_TI_MSP430          = 45;
    public final static long COMPILER_ID_TI_TMS320          = 46;
    public final static long COMPILER_ID_TI_TMS320C6000     = 47;
    public final static long COMPILER_ID_TI_TMS470          = 48;
    public final static long COMPILER_ID_GNU_ARM            = 49;
    public final static long COMPILER_ID_NEC_78K0           = 50;
    public final static long COMPILER_ID_NEC_V850           = 51;
    public final static long COMPILER_ID_HITECH_PIC16       = 52;
    public final static long COMPILER_ID_HITECH_PIC18       = 53;
    public final static long COMPILER_ID_AD_BLACKFIN        = 54;
    public final static long COMPILER_ID_KNUDSEN_PIC18      = 55;
    public final static long COMPILER_ID_MPLAB_PIC18        = 56;
    public final static long COMPILER_ID_MPLAB_DSPIC        = 57;
    /**
     * The value 70 is placed between 57 and 58.
     */
    public final static long COMPILER_ID_MPLABX_XC8         = 70;
    public final static long COMPILER_ID_RENESAS_CC32R      = 58;
    public final static long COMPILER_ID_RENESAS_NC30       = 59;
    public final static long COMPILER_ID_RENESAS_NC100      = 60;
    public final static long COMPILER_ID_RENESAS_SUPERH     = 61;
    public final static long COMPILER_ID_ALTERA_NIOS2       = 62;
    public final static long COMPILER_ID_MICROWARE_ULTRA_C  = 63;
    /**
     * The values 68 and 69 follow 63 here, and 72 to 75 come after them.
     */
    public final static long COMPILER_ID_CODESOURCERY_ARM   = 68;
    public final static long COMPILER_ID_MELEXIS_MLX16      = 69;
    public final static long COMPILER_ID_AD_CROSSCORE       = 72;
    public final static long COMPILER_ID_LABWINDOWSCVI      = 73;
    public final static long COMPILER_ID_MPLABX_XC16        = 74;
    public final static long COMPILER_ID_TI_TMS320C5400     = 75;

    long getTimeStamp();

    String expand(String s);
    String collapse(String s);
}

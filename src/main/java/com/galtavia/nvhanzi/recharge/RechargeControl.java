/*
 * Declares an empty public class with no fields or methods.
 */
package com.galtavia.nvhanzi.recharge;

public class RechargeControl {
}

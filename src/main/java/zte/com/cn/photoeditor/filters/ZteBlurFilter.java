/*
 * Declares an empty class with no fields or methods.
 */
package zte.com.cn.photoeditor.filters;

public class ZteBlurFilter {
}

package com.jaldevel.xiuzhen;

/**
 * Constants
 * 应用常量
 **/
public interface Constants {
}

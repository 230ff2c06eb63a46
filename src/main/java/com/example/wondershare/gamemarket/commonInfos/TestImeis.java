/*
 * Holds a fixed array of device identifier strings, used when test data is needed.
 */
package com.example.wondershare.gamemarket.commonInfos;

/**
 * 存放需要测试数据时使用的机器码
 *
 */
public class TestImeis {
	public static final String[] testImeis=new String[]{"869684010047752","860505027439006","862769028073531","862769028073531"};
}

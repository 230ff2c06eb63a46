/*
 * Carries only the inherited status fields and adds no parsed payload.
 */
package com.example.wondershare.operation;

/**
 * 返回的值，不需要解析
 *
 */
public class Analytic_Other extends BasicAnalytic {

	private static final long serialVersionUID = 1L;

}

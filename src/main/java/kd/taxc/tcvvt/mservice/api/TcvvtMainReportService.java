/*
 * Contract whose generate method takes one string parameter and returns a string.
 */
package kd.taxc.tcvvt.mservice.api;

/**
 * 组织财务报表
 */
public interface TcvvtMainReportService {

    String generate(String param);
}

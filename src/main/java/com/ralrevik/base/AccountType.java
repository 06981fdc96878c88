package com.ralrevik.base;

/**
 * 账号类型，序号即服务器 userType 的值（商户 3、施工 4 也是 work_mode_key 中保存的模式）
 */
public enum AccountType {
    UNKNOWN,
    PATROL,
    SUPER,
    MERCHANT,
    CONSTRUCTION
}

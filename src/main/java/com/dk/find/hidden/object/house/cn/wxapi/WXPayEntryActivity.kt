package com.dk.find.hidden.`object`.house.cn.wxapi

//微信支付回调
class WXPayEntryActivity : WXEntryActivity()

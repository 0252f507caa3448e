package com.meldevio

//统一下单后客户端调起支付所需的参数
data class WeChatPayBean(val prepay_id: String, val sign: String, val nonceStr: String, val timeStamp: String)

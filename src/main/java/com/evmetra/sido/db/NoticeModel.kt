/*
 * Holds one notice in memory; only its state can change after construction.
 */
package com.evmetra.sido.db

class NoticeModel(val title: String
                  , val message: String
                  , val noticeType: String // 공지타입
                  , var state: Int
                  , val date: Long
                  , val btAddress: String)

package com.quanetia.easytimepro.activity

import com.quanetia.easytimepro.bean.RecentPunchesM
import e.f.b.z.a

/**
 * RecentPunchesPerson passes this class's .type when converting each response into punch groups.
 */
class RecentPunchesListType : a<List<RecentPunchesM?>?>()

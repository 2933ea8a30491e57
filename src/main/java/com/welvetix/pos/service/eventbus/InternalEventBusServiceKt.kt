package com.welvetix.pos.service.eventbus

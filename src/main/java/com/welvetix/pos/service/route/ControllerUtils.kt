package com.welvetix.pos.service.route

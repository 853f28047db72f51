package com.example.agendavocale.data

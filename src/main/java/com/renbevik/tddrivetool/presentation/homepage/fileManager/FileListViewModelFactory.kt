package com.renbevik.tddrivetool.presentation.homepage.fileManager

import androidx.lifecycle.ViewModelProvider
import com.renbevik.tddrivetool.models.Repository

//   FileListViewModelFactory構造函數將參數「fileRepository」作為參數，以便將其作為依賴關係注入類。
class FileListViewModelFactory(
    private val fileRepository: Repository
) : ViewModelProvider.NewInstanceFactory()
